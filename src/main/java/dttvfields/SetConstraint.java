/*
 * Lists the allowed values for the renderer; the list is kept as passed, so later changes to it
 * show through.
 */
package dttvfields;

import java.util.List;

/**
 * The values allowed.
 */
public class SetConstraint implements Constraint {
	private final List<?> _set;

	public SetConstraint(List<?> set) {
		_set = set;
	}

	public List<?> getSet() {
		return _set;
	}

	@Override
	public void render(FieldRenderer renderer, StringBuilder str, Field field) {
		renderer.render(str, this, field);
	}
}
