/*
 * Holds a maximum length for the renderer to show; it may be null, since it is boxed.
 */
package dttvfields;

/**
 * The maximum length of a text.
 */
public class LenConstraint implements Constraint {
	private final Integer _maxLength;

	public LenConstraint(Integer maxLength) {
		_maxLength = maxLength;
	}

	public Integer getMaxLength() {
		return _maxLength;
	}

	@Override
	public void render(FieldRenderer renderer, StringBuilder str, Field field) {
		renderer.render(str, this, field);
	}
}
