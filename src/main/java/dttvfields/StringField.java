/*
 * A text field; parse keeps the text exactly, spaces included, and never fails.
 */
package dttvfields;

public class StringField extends Field<String> {
	public StringField(String name, boolean userWritable) {
		super(name, userWritable);
	}

	@Override
	protected void render(FieldRenderer renderer, StringBuilder str) {
		renderer.render(str, this);
	}

	@Override
	public String parse(String text) {
		return text;
	}
}
