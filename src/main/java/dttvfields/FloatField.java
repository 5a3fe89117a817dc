/*
 * A field holding a float, parsed from the text after trimming.
 */
package dttvfields;

import java.text.ParseException;

public class FloatField extends Field<Float> {
	public FloatField(String name, boolean userWritable) {
		super(name, userWritable);
	}

	@Override
	protected void render(FieldRenderer renderer, StringBuilder str) {
		renderer.render(str, this);
	}

	@Override
	public Float parse(String text) throws ParseException {
		try {
			return Float.valueOf(text.trim());
		} catch (NumberFormatException e) {
			// Bad text becomes a ParseException at offset 0, like the other field kinds.
			throw new ParseException("Not a number: " + text, 0);
		}
	}
}
