package galnolio;

import dttvfields.Field;

import dttvmodules.Module;

import dttvracks.Rack;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reads the selected fields of the target modules, together with their count fields.
 */
public class ReadFieldsThread extends FieldsOperationThread {
	private final boolean _undo;
	private final boolean _hwVals;

	/**
	 * @param undo drops the user values of the fields first
	 * @param hwVals reads the read-only fields too
	 */
	public ReadFieldsThread(Rack rack, int[] slots, int[][] modules, int[] featuresTypes, String[][] fieldsNames,
			boolean undo, boolean hwVals) {
		super(rack, slots, modules, featuresTypes, fieldsNames);
		_undo = undo;
		_hwVals = hwVals;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doOperation() throws Exception {
		initTargetModules();
		for (Module m : _modules) {
			if (_cancel) return;
			Field[] counts = m.getOwner().getFieldsForDynFeatsCreation(m);
			final List<Field> countFields = null == counts ? Collections.<Field>emptyList() : Arrays.asList(counts);
			passFields(m, Rack.FIELDS_OPERATION_E.READ, f -> {
				boolean read = !isProcessed(f) && (_hwVals || !f.isUserReadOnly()) && (countFields.contains(f) || isSelected(f));
				if (read && _undo) f.setUserValue(null);
				return read;
			});
		}
	}
}
