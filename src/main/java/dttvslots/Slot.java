package dttvslots;

import dttvfields.Field;

import dttvmodules.Module;

import dttvracks.Rack;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A slot of a rack and its modules, discovered in order.
 */
public class Slot {
	private final Rack _owner;
	private final int _index;
	private final List<Module> _modules = new ArrayList<Module>();

	/**
	 * Discovers the modules until the discoverer answers IOException for the next index.
	 * @throws ParseException when a module has no model
	 */
	public Slot(Rack owner, int index, ModuleDiscoverer discoverer) throws IOException, ParseException {
		_owner = owner;
		_index = index;
		for (int i = 0;; ++i) {
			String name;
			try {
				name = discoverer.discoverModuleName(i);
			} catch (IOException e) {
				break;
			}
			DttvModel model = DttvModel.get(name);
			if (null == model) throw new ParseException("No model for module " + name, 0);
			Module module = new Module(model, this, i, discoverer.discoverModuleVersion(i, false));
			discoverer.discoverModuleOptions(i, model);
			_modules.add(module);
		}
	}

	public Rack getOwner() {
		return _owner;
	}

	public int getIndex() {
		return _index;
	}

	public int getModulesCount() {
		return _modules.size();
	}

	/**
	 * @return the module, or null when none
	 */
	public Module getModule(int index) {
		return 0 <= index && index < _modules.size() ? _modules.get(index) : null;
	}

	/**
	 * @return the fields that count the module's dynamic features, or null when none
	 */
	public Field[] getFieldsForDynFeatsCreation(Module module) {
		List<Field> fields = new ArrayList<Field>();
		for (DttvModel.FeatureModel fm : module.getModel().getFeatures()) {
			if (fm.isDynamic()) fields.add(module.getField(fm.getCountType(), fm.getCountField()));
		}
		return fields.isEmpty() ? null : fields.toArray(new Field[0]);
	}
}
