package dttvmodules;

import com.promax.util.VersionInfo;

import dttvfeatures.Feature;

import dttvfields.Field;

import dttvslots.DttvModel;
import dttvslots.Slot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A module of a slot, built from its model. Its features keep the model's order; the dynamic ones
 * follow at the end, as many as their count fields say.
 */
public class Module {
	private final DttvModel _model;
	private final Slot _owner;
	private final int _index;
	private final VersionInfo _version;
	private final List<Feature> _features = new ArrayList<Feature>();

	public Module(DttvModel model, Slot owner, int index, VersionInfo version) {
		_model = model;
		_owner = owner;
		_index = index;
		_version = version;
		for (DttvModel.FeatureModel fm : model.getFeatures()) {
			if (!fm.isDynamic()) _features.add(fm.create(this));
		}
	}

	public DttvModel getModel() {
		return _model;
	}

	public String getName() {
		return _model.getName();
	}

	public VersionInfo getVersion() {
		return _version;
	}

	public Slot getOwner() {
		return _owner;
	}

	/**
	 * @return the position of the module in its slot
	 */
	public int getIndex() {
		return _index;
	}

	/**
	 * @return the bus address that the module's position gives
	 */
	public int getCanAddr() {
		return (_owner.getIndex() << 4) | _index;
	}

	/**
	 * @param index module-wide index of the feature
	 */
	public Feature getFeature(int index) {
		return _features.get(index);
	}

	/**
	 * @return the module-wide indices of the features of that type, in order
	 */
	public int[] getFeaturesInds(int type) {
		return _features.stream().filter(f -> f.getType() == type).mapToInt(_features::indexOf).toArray();
	}

	/**
	 * @return the position of the feature among those of its type
	 */
	public int getTypePos(Feature feature) {
		int pos = 0;
		for (Feature f : _features) {
			if (f == feature) return pos;
			if (f.getType() == feature.getType()) ++pos;
		}
		return -1;
	}

	/**
	 * @return the field of that name in each feature of that type, in order
	 */
	public Field[] getFields(int type, String name) {
		List<Field> fields = new ArrayList<Field>();
		for (int i : getFeaturesInds(type)) {
			Field f = _features.get(i).getField(name);
			if (null != f) fields.add(f);
		}
		return fields.toArray(new Field[0]);
	}

	/**
	 * @return the field of that name in the first feature of that type, or null
	 */
	public Field getField(int type, String name) {
		Field[] fields = getFields(type, name);
		return 0 == fields.length ? null : fields[0];
	}

	/**
	 * @param types types of the features (null: any)
	 * @param names names[i]: the names kept for types[i] (null: all)
	 * @param notTypes types left out (null: none)
	 */
	public Field[] getFields(int[] types, String[][] names, int[] notTypes) {
		List<Field> fields = new ArrayList<Field>();
		for (Feature feat : _features) {
			int t = indexOf(types, feat.getType());
			if ((null != types && 0 > t) || 0 <= indexOf(notTypes, feat.getType())) continue;
			for (Field f : feat.getFields()) {
				if (null == types || null == names || null == names[t] || List.of(names[t]).contains(f.getName()))
					fields.add(f);
			}
		}
		return fields.toArray(new Field[0]);
	}

	private static int indexOf(int[] values, int value) {
		for (int i = 0; null != values && i < values.length; ++i) {
			if (values[i] == value) return i;
		}
		return -1;
	}

	/**
	 * @return the number of dynamic features
	 */
	public int getLinksCount() {
		return (int) _features.stream().filter(Feature::isDynFeat).count();
	}

	/**
	 * Makes the number of each dynamic feature type equal to its count field's value, adding or
	 * dropping at the end.
	 */
	public void updateDynFeats() {
		for (DttvModel.FeatureModel fm : _model.getFeatures()) {
			Field count = fm.isDynamic() ? getField(fm.getCountType(), fm.getCountField()) : null;
			if (null == count || !(count.getValue() instanceof Integer)) continue;
			int[] inds = getFeaturesInds(fm.getType());
			for (int n = inds.length; n < (Integer) count.getValue(); ++n) {
				_features.add(fm.create(this));
			}
			for (int n = inds.length; n > (Integer) count.getValue() && 0 < n; --n) {
				_features.remove(inds[n - 1]);
			}
		}
	}

	/**
	 * @return the field here at the same feature type, position among that type and name, or null
	 */
	private Field getMatch(Field other) {
		Feature feat = other.getOwner();
		int[] inds = getFeaturesInds(feat.getType());
		int pos = feat.getOwner().getTypePos(feat);
		return pos < inds.length ? _features.get(inds[pos]).getField(other.getName()) : null;
	}

	/**
	 * @return each field of this module mapped to the field of other at the same place, or null
	 */
	public Map<Field, Field> assignFields(Module other) {
		Map<Field, Field> fields = new LinkedHashMap<Field, Field>();
		for (Field f : getFields(null, null, null)) {
			fields.put(f, null == other ? null : other.getMatch(f));
		}
		return fields;
	}

	/**
	 * Copies each value of src into the matching field here.
	 * @param fromHwValues copies src's hardware values, else its current values
	 * @param asUserValues sets them as user values, else as hardware values
	 * @param updateDynFeats this module's dynamic features then follow its count fields
	 * @param incDynFeats includes the fields of dynamic features
	 * @return the src fields with no match here, mapped to null
	 */
	public Map<Field, Field> copyFrom(Module src, boolean fromHwValues, boolean asUserValues,
			boolean updateDynFeats, boolean incDynFeats) {
		Map<Field, Field> notCopied = new LinkedHashMap<Field, Field>();
		copyFields(src, false, fromHwValues, asUserValues, notCopied);
		if (updateDynFeats) updateDynFeats();
		if (incDynFeats) copyFields(src, true, fromHwValues, asUserValues, notCopied);
		return notCopied;
	}

	@SuppressWarnings("unchecked")
	private void copyFields(Module src, boolean dynFeats, boolean fromHwValues, boolean asUserValues,
			Map<Field, Field> notCopied) {
		for (Feature feat : src._features) {
			if (feat.isDynFeat() != dynFeats) continue;
			for (Field f : feat.getFields()) {
				Field dst = getMatch(f);
				Object value = fromHwValues ? f.getHwValue() : f.getValue();
				if (null == dst) {
					notCopied.put(f, null);
				} else if (null != value) {
					if (asUserValues) dst.setUserValue(value);
					else dst.setHwValue(value);
				}
			}
		}
	}

	@Override
	public String toString() {
		return new StringBuilder(getName()).append(" (slot ").append(_owner.getIndex()).append(", module ")
			.append(_index).append(')').toString();
	}
}
