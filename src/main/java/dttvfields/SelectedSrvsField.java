package dttvfields;

/**
 * The selected service ids; the text is "1,2".
 */
public class SelectedSrvsField extends IntegersArrayField {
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
}
