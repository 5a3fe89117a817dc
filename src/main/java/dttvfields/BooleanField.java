/*
 * A field holding a boolean, read and written as the text true or false.
 */
package dttvfields;

import java.text.ParseException;

public class BooleanField extends Field<Boolean> {
	public BooleanField(String name, boolean userWritable) {
		super(name, userWritable);
	}

	@Override
	protected void render(FieldRenderer renderer, StringBuilder str) {
		renderer.render(str, this);
	}

	@Override
	public Boolean parse(String text) throws ParseException {
		// Only the exact lowercase words pass, untrimmed; Boolean.valueOf alone would read "yes"
		// as false.
		if (!"true".equals(text) && !"false".equals(text))
			throw new ParseException("Not a boolean: " + text, 0);
		return Boolean.valueOf(text);
	}
}
