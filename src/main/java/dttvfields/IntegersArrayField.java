package dttvfields;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of integers; the text is "1,2,3".
 */
public class IntegersArrayField extends Field<List<Integer>> {
	public IntegersArrayField(String name, boolean userWritable) {
		super(name, userWritable);
	}

	/**
	 * As the page's script passes it: changes one element of the current value.
	 */
	public void setUserValue(int index, int value) {
		List<Integer> list = new ArrayList<Integer>(getValue());
		list.set(index, value);
		setUserValue(list);
	}

	@Override
	protected void render(FieldRenderer renderer, StringBuilder str) {
		renderer.render(str, this);
	}

	@Override
	public List<Integer> parse(String text) throws ParseException {
		return toInts(text);
	}
}
