package galnolio;

import dorrezo.DefaultModulePreparer;

import dttvfields.Field;

import dttvmodules.Module;

import dttvracks.Rack;

import dttvslots.Slot;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * An operation on the fields of some modules of a rack.
 */
public abstract class FieldsOperationThread extends RackOperationThread {
	private final int[] _slotsInds;
	private final int[][] _modulesInds;
	private final int[] _featuresTypes;
	private final String[][] _fieldsNames;
	protected List<Module> _modules = new ArrayList<Module>();
	private final Set<Field> _processed = new HashSet<Field>();

	/**
	 * @param slots the slots (null: all)
	 * @param modules modules[i]: the modules of slots[i] (null: all)
	 * @param featuresTypes the types of the features whose fields are selected (null: all)
	 * @param fieldsNames fieldsNames[i]: the names selected of featuresTypes[i] (null: all)
	 */
	public FieldsOperationThread(Rack rack, int[] slots, int[][] modules, int[] featuresTypes, String[][] fieldsNames) {
		super(rack);
		_slotsInds = slots;
		_modulesInds = modules;
		_featuresTypes = featuresTypes;
		_fieldsNames = fieldsNames;
	}

	protected void initTargetModules() {
		_modules.clear();
		int slots = null == _slotsInds ? _rack.getSlotsCount() : _slotsInds.length;
		for (int i = 0; i < slots; ++i) {
			Slot slot = _rack.getSlot(null == _slotsInds ? i : _slotsInds[i]);
			int[] mods = null == _modulesInds ? null : _modulesInds[i];
			for (int j = 0; null != slot && j < (null == mods ? slot.getModulesCount() : mods.length); ++j) {
				Module m = slot.getModule(null == mods ? j : mods[j]);
				if (null != m) _modules.add(m);
			}
		}
	}

	public void setProcessedField(Field field, boolean processed) {
		if (processed) _processed.add(field);
		else _processed.remove(field);
	}

	/**
	 * Takes the other operation's processed flags.
	 */
	public void setProcessedFields(FieldsOperationThread other) {
		_processed.addAll(other._processed);
	}

	protected boolean isProcessed(Field field) {
		return _processed.contains(field);
	}

	/**
	 * @return true when the operation's types and names select the field
	 */
	protected boolean isSelected(Field field) {
		Module m = field.getOwner().getOwner();
		return Arrays.asList(m.getFields(_featuresTypes, _fieldsNames, null)).contains(field);
	}

	/**
	 * Passes the module's fields that selects accepts, in the phases of its preparer. After each
	 * phase the module's dynamic features follow their count fields, and their new fields that
	 * selects accepts join the pending ones.
	 */
	protected void passFields(Module module, Rack.FIELDS_OPERATION_E ope, Predicate<Field> selects) throws Exception {
		List<Field> pending = new ArrayList<Field>();
		Set<Field> seen = new HashSet<Field>();
		List<Field> failed = new ArrayList<Field>();
		DefaultModulePreparer preparer = new DefaultModulePreparer(module);
		preparer.setCommunicator(_rack.getCommunicator());
		preparer.openFieldsOperation(ope);
		try {
			List<Field> phase = new ArrayList<Field>();
			do {
				for (Field f : phase) {
					Rack mgr = f.getValueMgr();
					if (null == mgr) continue;
					try {
						if (Rack.FIELDS_OPERATION_E.READ == ope) mgr.read(f);
						else mgr.write(f);
						setProcessedField(f, true);
					} catch (IOException | ParseException e) {
						_messages.add(new StringBuilder("Can't ").append(ope.name().toLowerCase()).append(' ')
							.append(f).append(": ").append(e.getMessage()).toString());
					}
				}
				module.updateDynFeats();
				for (Field f : module.getFields(null, null, null)) {
					if (seen.add(f) && selects.test(f)) pending.add(f);
				}
			} while (!_cancel && null != (phase = preparer.prepareFieldsOperationPhase(pending, failed)));
		} finally {
			preparer.closeFieldsOperation();
		}
		for (Field f : failed) {
			_messages.add("Can't " + ope.name().toLowerCase() + ' ' + f);
		}
	}
}
