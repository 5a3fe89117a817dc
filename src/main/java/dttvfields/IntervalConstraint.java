package dttvfields;

/**
 * The range of a number; either bound may be null.
 */
public class IntervalConstraint implements Constraint {
	private final Number _min;
	private final Number _max;

	public IntervalConstraint(Number min, Number max) {
		_min = min;
		_max = max;
	}

	public Number getMin() {
		return _min;
	}

	public Number getMax() {
		return _max;
	}

	@Override
	public void render(FieldRenderer renderer, StringBuilder str, Field field) {
		renderer.render(str, this, field);
	}
}
