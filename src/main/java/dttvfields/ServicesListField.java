package dttvfields;

import java.text.ParseException;
import java.util.Map;

/**
 * The services: service id to name; the text is "1=News,2=Sport".
 */
public class ServicesListField extends Field<Map<Integer, String>> {
	public ServicesListField(String name, boolean userWritable) {
		super(name, userWritable);
	}

	@Override
	protected void render(FieldRenderer renderer, StringBuilder str) {
		renderer.render(str, this);
	}

	@Override
	public Map<Integer, String> parse(String text) throws ParseException {
		return toMap(text);
	}
}
