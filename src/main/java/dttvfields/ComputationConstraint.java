package dttvfields;

/**
 * A range whose bounds are computed from the current values of other fields of the same feature.
 * Each bound is a number, the name of such a field, or null.
 */
public class ComputationConstraint implements Constraint {
	private final Field _field;
	private final String _min;
	private final String _max;
	private final String _descr;

	/**
	 * @param field the field constrained
	 */
	public ComputationConstraint(Field field, String min, String max, String descr) {
		_field = field;
		_min = min;
		_max = max;
		_descr = descr;
	}

	public Object getMin() {
		return compute(_min);
	}

	public Object getMax() {
		return compute(_max);
	}

	public String getDescr() {
		return _descr;
	}

	private Object compute(String bound) {
		if (null == bound) return null;
		try {
			return Integer.valueOf(bound);
		} catch (NumberFormatException e) {
			Field other = _field.getOwner().getField(bound);
			return null == other ? null : other.getValue();
		}
	}

	@Override
	public void render(FieldRenderer renderer, StringBuilder str, Field field) {
		renderer.render(str, this, field);
	}
}
