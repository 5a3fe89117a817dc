package dttvfields;

import dttvfeatures.Feature;

import dttvracks.Rack;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A field of a feature. It holds a hardware value, as read from the rack, and a user value, the
 * user's change not yet written. Each kind reads and writes its value as text for the device and
 * the XML file.
 */
public abstract class Field<T> {
	private final String _name;
	private final boolean _userWritable;
	private Feature _owner;
	private T _hwValue;
	private T _userValue;
	private final List<Constraint> _constraints = new ArrayList<Constraint>();

	public Field(String name, boolean userWritable) {
		if (null == name) throw new NullPointerException();
		_name = name;
		_userWritable = userWritable;
	}

	public String getName() {
		return _name;
	}

	public Feature getOwner() {
		return _owner;
	}

	/**
	 * Called by the feature that takes this field.
	 */
	public void setOwner(Feature owner) {
		_owner = owner;
	}

	public boolean isUserReadOnly() {
		return !_userWritable;
	}

	/**
	 * @return the user value when there is one, else the hardware value
	 */
	public T getValue() {
		return null != _userValue ? _userValue : _hwValue;
	}

	public T getHwValue() {
		return _hwValue;
	}

	/**
	 * @return the text of the value, "--" when there is none
	 */
	public String getValueStr() {
		T value = getValue();
		return null == value ? "--" : format(value);
	}

	public void setHwValue(T value) {
		_hwValue = value;
	}

	/**
	 * @param value the user's change; null drops it
	 */
	public void setUserValue(T value) {
		_userValue = value;
	}

	public boolean hasHwValue() {
		return null != _hwValue;
	}

	public boolean isConfigUserChanged() {
		return null != _userValue;
	}

	/**
	 * @return the rack that reads and writes this field, or null
	 */
	public Rack getValueMgr() {
		Rack rack = null == _owner ? null : _owner.getOwner().getOwner().getOwner();
		return null != rack && rack.passes(this) ? rack : null;
	}

	public void addConstraint(Constraint constraint) {
		_constraints.add(constraint);
	}

	/**
	 * Renders the field and, with pickValues, its constraints in order.
	 */
	public String render(FieldRenderer renderer, boolean pickValues) {
		StringBuilder str = new StringBuilder();
		render(renderer, str);
		if (pickValues) {
			for (Constraint c : _constraints) {
				c.render(renderer, str, this);
			}
		}
		return str.toString();
	}

	/**
	 * The kind's own call to the renderer.
	 */
	protected abstract void render(FieldRenderer renderer, StringBuilder str);

	/**
	 * @param text the value as the device and the XML file hold it
	 */
	public abstract T parse(String text) throws ParseException;

	/**
	 * @return the value as the device and the XML file hold it; a list's as "1,2", a map's as "1=a,2=b"
	 */
	protected String format(T value) {
		if (value instanceof Map) return join(((Map<?, ?>) value).entrySet());
		return value instanceof Collection ? join((Collection<?>) value) : value.toString();
	}

	@Override
	public String toString() {
		if (null == _owner) return _name;
		return new StringBuilder(_name).append(" of feature ").append(_owner.getType()).append('#')
			.append(_owner.getOwner().getTypePos(_owner)).append(" in ").append(_owner.getOwner()).toString();
	}

	protected static int toInt(String text) throws ParseException {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			throw new ParseException("Not a number: " + text, 0);
		}
	}

	/**
	 * "1,2,3" gives [1, 2, 3]; "" an empty list.
	 */
	protected static List<Integer> toInts(String text) throws ParseException {
		List<Integer> list = new ArrayList<Integer>();
		for (String s : text.split(",")) {
			if (!s.isEmpty()) list.add(toInt(s));
		}
		return list;
	}

	/**
	 * "1=a,2=b" gives {1=a, 2=b}.
	 */
	protected static Map<Integer, String> toMap(String text) throws ParseException {
		Map<Integer, String> map = new LinkedHashMap<Integer, String>();
		for (String s : text.split(",")) {
			int eq = s.indexOf('=');
			if (s.isEmpty()) continue;
			if (0 > eq) throw new ParseException("Not a key=value pair: " + s, 0);
			map.put(toInt(s.substring(0, eq)), s.substring(eq + 1));
		}
		return map;
	}

	/**
	 * The text of a list, or of a map's entries, separated by commas.
	 */
	protected static String join(Collection<?> values) {
		StringBuilder str = new StringBuilder();
		for (Object o : values) {
			if (0 != str.length()) str.append(',');
			str.append(o);
		}
		return str.toString();
	}
}
