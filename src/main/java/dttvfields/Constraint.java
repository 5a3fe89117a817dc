package dttvfields;

/**
 * A constraint of a field. It describes and renders only: nothing validates against it.
 */
public interface Constraint {
	void render(FieldRenderer renderer, StringBuilder str, Field field);
}
