package dttvfields;

import java.text.ParseException;
import java.util.List;

/**
 * The selected service ids; the text is "1,2".
 */
public class SelectedSrvsField extends Field<List<Integer>> {
	private final String _availSrvsName;

	/**
	 * @param availSrvsName name of the feature's field with the available services
	 */
	public SelectedSrvsField(String name, boolean userWritable, String availSrvsName) {
		super(name, userWritable);
		_availSrvsName = availSrvsName;
	}

	/**
	 * @return the field of the same feature with the available services, or null
	 */
	public ServicesListField getAvailableSrvs() {
		return null == getOwner() ? null : (ServicesListField) getOwner().getField(_availSrvsName);
	}

	@Override
	protected void render(FieldRenderer renderer, StringBuilder str) {
		renderer.render(str, this);
	}

	@Override
	public List<Integer> parse(String text) throws ParseException {
		return toInts(text);
	}

	@Override
	protected String format(List<Integer> value) {
		return join(value);
	}
}
