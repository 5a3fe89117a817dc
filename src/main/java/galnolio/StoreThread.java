package galnolio;

import dttvmodules.Module;

import dttvracks.Rack;

/**
 * The rack keeps the current settings of each target module.
 */
public class StoreThread extends FieldsOperationThread {
	public StoreThread(Rack rack, int[] slots, int[][] modules) {
		super(rack, slots, modules, null, null);
	}

	@Override
	public void doOperation() throws Exception {
		initTargetModules();
		for (Module m : _modules) {
			if (_cancel) return;
			_rack.store(m);
		}
	}
}
