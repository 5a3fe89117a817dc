package dttvfields;

import java.text.ParseException;

/**
 * A field whose values are the constants of an enum; the text is the constant's name.
 */
public class EnumField<E extends Enum<E>> extends Field<E> {
	private final Class<E> _enumClass;

	public EnumField(String name, boolean userWritable, Class<E> enumClass) {
		super(name, userWritable);
		_enumClass = enumClass;
	}

	public E[] getAvailableValues() {
		return _enumClass.getEnumConstants();
	}

	public int getValueOrdinal() {
		return getValue().ordinal();
	}

	/**
	 * As the page's script passes it.
	 * @param ordinal ordinal of the chosen constant
	 */
	public void setUserValue(int ordinal) {
		setUserValue(_enumClass.getEnumConstants()[ordinal]);
	}

	@Override
	protected void render(FieldRenderer renderer, StringBuilder str) {
		renderer.render(str, this);
	}

	@Override
	public E parse(String text) throws ParseException {
		try {
			return Enum.valueOf(_enumClass, text.trim());
		} catch (IllegalArgumentException e) {
			throw new ParseException("Not a value of " + getName() + ": " + text, 0);
		}
	}
}
