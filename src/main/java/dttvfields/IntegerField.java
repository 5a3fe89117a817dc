/*
 * A field holding an int; parse trims the text and throws ParseException for anything
 * Integer.parseInt rejects, overflow included.
 */
package dttvfields;

import java.text.ParseException;

public class IntegerField extends Field<Integer> {
	public IntegerField(String name, boolean userWritable) {
		super(name, userWritable);
	}

	@Override
	protected void render(FieldRenderer renderer, StringBuilder str) {
		renderer.render(str, this);
	}

	@Override
	public Integer parse(String text) throws ParseException {
		return toInt(text);
	}
}
