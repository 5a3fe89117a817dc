/*
 * Each field kind and constraint calls back the overload for its own type, so a renderer can
 * append the output for every kind to a shared StringBuilder without type checks.
 */
package dttvfields;

/**
 * Renders each kind of field and constraint.
 */
public interface FieldRenderer {
	void render(StringBuilder str, SelectedSrvsField field);

	void render(StringBuilder str, ServicesListField field);

	void render(StringBuilder str, EnumField<? extends Enum> field);

	void render(StringBuilder str, FloatField field);

	void render(StringBuilder str, IntegerField field);

	void render(StringBuilder str, BooleanField field);

	void render(StringBuilder str, IntegersArrayField field);

	void render(StringBuilder str, StringField field);

	void render(StringBuilder str, SidsToIntMapField field);

	/**
	 * The constraint overloads also get the field they constrain, which Field.render passes along.
	 */
	void render(StringBuilder str, IntervalConstraint constraint, Field field);

	void render(StringBuilder str, LenConstraint constraint, Field field);

	void render(StringBuilder str, SetConstraint constraint, Field field);

	void render(StringBuilder str, IpTypeConstraint constraint, Field field);

	void render(StringBuilder str, ComputationConstraint constraint, Field field);
}
