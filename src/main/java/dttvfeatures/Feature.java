package dttvfeatures;

import dttvfields.Field;

import dttvmodules.Module;

import java.util.List;

/**
 * A feature of a module: its type number and its fields, in model order.
 */
public class Feature {
	private final int _type;
	private final Module _owner;
	private final boolean _dynFeat;
	private final List<Field> _fields;

	public Feature(int type, Module owner, boolean dynFeat, List<Field> fields) {
		_type = type;
		_owner = owner;
		_dynFeat = dynFeat;
		_fields = fields;
		for (Field f : fields) {
			f.setOwner(this);
		}
	}

	public int getType() {
		return _type;
	}

	public Module getOwner() {
		return _owner;
	}

	/**
	 * @return true for a feature whose count follows a count field of the module
	 */
	public boolean isDynFeat() {
		return _dynFeat;
	}

	public List<Field> getFields() {
		return _fields;
	}

	/**
	 * @return the field of that name, or null
	 */
	public Field getField(String name) {
		for (Field f : _fields) {
			if (f.getName().equals(name)) return f;
		}
		return null;
	}
}
