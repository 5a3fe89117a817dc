/*
 * Writes, module by module, the fields selected by type and name that hold a user change, passing
 * them through passFields in WRITE mode.
 */
package galnolio;

import dttvmodules.Module;

import dttvracks.Rack;

/**
 * Writes the selected fields that hold a user value.
 */
public class WriteModulesFieldsThread extends FieldsOperationThread {
	public WriteModulesFieldsThread(Rack rack, int[] slots, int[][] modules, int[] featuresTypes, String[][] fieldsNames) {
		super(rack, slots, modules, featuresTypes, fieldsNames);
	}

	@Override
	public void doOperation() throws Exception {
		initTargetModules();
		for (Module m : _modules) {
			// Cancelling stops before the next module.
			if (_cancel) return;
			passFields(m, Rack.FIELDS_OPERATION_E.WRITE, f -> f.isConfigUserChanged() && isSelected(f));
		}
	}
}
