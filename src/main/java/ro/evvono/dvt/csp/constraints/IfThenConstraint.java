package ro.evvono.dvt.csp.constraints;

import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.variables.ReifBoolVariable;
import ro.evvono.dvt.csp.variables.SearchStateTracker;
import ro.evvono.dvt.csp.variables.Variable;

/**
 * Class that represents an IF-THEN constraint. An if-then constraint can be 
 * defined through a condition and an implication constraint or a list of
 * implications. An optional else part can also be added. 
 * 
 * The meaning of the constraint is that if the condition is true, then the set of
 * if-constraints must be true as a conjunction. If the condition is false, then the
 * else-constraint should be true.
 * 
 */

public class IfThenConstraint extends AbstractConstraint {

	private AbstractConstraint condition;
	private AbstractConstraint negatedCondition;
	private AbstractConstraint ifPart;
	private AbstractConstraint elsePart;

	private Variable[] allVariables;

	/**
	 * Method that creates an IF-THEN constraint with an if-part and a condition.
	 * 
	 * @param model
	 *            the CSP model to attach the constraint to
	 * @param condition
	 *            the condition that is evaluated before enforcing the if-part
	 * @param ifPart
	 *            the constraint that must be true as a conjunction (using AND
	 *            as glue) if the condition is true
	 * @return the newly created constraint
	 */
	public static AbstractConstraint create(final Model model,
			final AbstractConstraint condition, final AbstractConstraint ifPart) {

		return create(model, condition, ifPart, null);
	}

	/**
	 * Method that creates an IF-THEN-ELSE constraint with an if-part, a
	 * condition and an else-part.<br/>
	 * <br/>
	 * The meaning of constraint is the following: if the condition is true,
	 * then the if-constraints must all be true. In case the condition is
	 * false, then the else-constraints must all be true.
	 * 
	 * @param model
	 *            the CSP model to attach the constraint to
	 * @param condition
	 *            the condition that is evaluated before enforcing the if-part
	 *            or the else-part
	 * @param ifPart
	 *            the constraint that must be true as a conjunction (using AND
	 *            as glue) if the condition is true
	 * @param elsePart
	 *            the constraint that must be true as a conjunction (using AND
	 *            as glue) if the condition is false
	 * @return the newly created constraint
	 */
	public static AbstractConstraint create(final Model model,
			final AbstractConstraint condition, final AbstractConstraint ifPart,
			final AbstractConstraint elsePart) {

		// By the time post runs, the constructor has already built the if and else wrappers, so
		// getAllVariables includes their variables.
		IfThenConstraint c = new IfThenConstraint(model, condition, ifPart,
				elsePart);

		c.post();
		c.getAllVariables();
		return c;
	}

	/**
	 * No reification is offered for IF-THEN.
	 */
	@Override
	public AbstractConstraint getReifConstraint() {
		return null;
	}

	/**
	 * Constructor for the IF-THEN-ELSE constraint.
	 * 
	 * @param model
	 *            the CSP model to attach the constraint to
	 * @param condition
	 *            the condition that is evaluated before enforcing the if-part
	 *            or the else-part
	 * @param ifPart
	 *            the constraint that must be true as a conjunction (using AND
	 *            as glue) if the condition is true
	 * @param elsePart
	 *            the constraint that must be true as a conjunction (using AND
	 *            as glue) if the condition is false
	 */
	private IfThenConstraint(final Model model, final AbstractConstraint condition,
			final AbstractConstraint ifPart, final AbstractConstraint elsePart) {
		// The constraint's own variables are those of the condition.
		super(model, condition.variables);
		this.condition = condition;
		// Create the negation. We'll need it for the if-part
		negatedCondition = condition.getNegation();
		// The condition holds only through its reifications
		condition.unpost();
		// If we have an if-part, get the reification of the negated condition
		if (ifPart != null) {
			model.deferEvaluation(ifPart.getVariables());
			// The if-part is guarded by the negated condition's reification, while the else-part
			// below uses the condition's own.
			ReifBoolVariable ifReif = negatedCondition.reify();
			ifReif.setNonRandom(true);
			// Each list member is wrapped separately with the same guard variable and its own
			// reification, and the wrappers are collected into a new list.
			if (ifPart instanceof ListConstraint) {

				AbstractConstraint[] localCond = ((ListConstraint) ifPart)
						.getConstraints();
				AbstractConstraint[] rv = new AbstractConstraint[localCond.length];
				for (int i = 0; i < localCond.length; i++) {
					rv[i] = TrueOrConstraint.create(model, localCond[i], ifReif,
							localCond[i].reify());
				}
				this.ifPart = new ListConstraint(model, rv);
			} else {
				// True or Constraint it
				this.ifPart = TrueOrConstraint.create(model, ifPart, ifReif, ifPart.reify());
			}
		}
		// If we have an else-part, get the reification of the condition
		if (elsePart != null) {
			model.deferEvaluation(elsePart.getVariables());
			ReifBoolVariable elseReif = this.condition.reify();
			elseReif.setNonRandom(true);

			if (elsePart instanceof ListConstraint) {
				AbstractConstraint[] localCond = ((ListConstraint) elsePart)
						.getConstraints();
				AbstractConstraint[] rv = new AbstractConstraint[localCond.length];
				for (int i = 0; i < localCond.length; i++) {
					rv[i] = TrueOrConstraint.create(model, localCond[i], elseReif,
							localCond[i].reify());
				}
				this.elsePart = new ListConstraint(model, rv);
			} else {
				// True or Constraint it
				this.elsePart = TrueOrConstraint.create(model, elsePart, elseReif, elsePart.reify());

			}

		}
	}

	/**
	 * Modified if the constraint itself or either wrapped part is modified.
	 */
	@Override
	public boolean isModified() {
		if (super.isModified()) {
			return true;
		}
		if (ifPart != null && ifPart.isModified()) {
			return true;
		}
		if (elsePart != null && elsePart.isModified()) {
			return true;
		}
		return false;
	}

	/**
	 * The flag is pushed down to both wrapped parts so that isModified stays consistent.
	 */
	@Override
	public void setModified(boolean b) {
		super.setModified(b);
		if (ifPart != null) {
			ifPart.setModified(b);
		}
		if (elsePart != null) {
			elsePart.setModified(b);
		}
	}

	/**
	 * Layout is [condition variables, if-wrapper variables, else-wrapper variables]. For example,
	 * 2 condition variables, 3 if-wrapper variables and no else part give 5 entries. The wrappers'
	 * own variables arrays are used, not their getAllVariables.
	 */
	@Override
	public Variable[] getAllVariables() {
		if (null != allVariables)
			return allVariables;
		// Defend if no if or elsePart
		int ifLen = ifPart == null ? 0 : ifPart.variables.length,
				elseLen = elsePart == null ? 0 : elsePart.variables.length;
		allVariables = new Variable[variables.length + ifLen + elseLen];
		System.arraycopy(variables, 0, allVariables, 0, variables.length);
		if (ifLen > 0)
			System.arraycopy(ifPart.variables, 0, allVariables, variables.length, ifLen);
		if (elseLen > 0)
			System.arraycopy(
					elsePart.variables, 0,
					allVariables, variables.length + ifLen, elseLen);

		return allVariables;
	}

	/**
	 * Overridden method of the {@link AbstractConstraint#isInstantiated()}.
	 * <br/>
	 * The If-Then constraint is instantiated once its if- and else-constraints
	 * are instantiated, even when not all of its own variables have a value.
	 */
	@Override
	public boolean isInstantiated() {
		// With neither part present, this returns true.
		if (((ifPart != null) && !(ifPart.isInstantiated()))
				|| ((elsePart != null) && !(elsePart.isInstantiated())))
			return false;
		return true;
	}

	/**
	 * Overridden propagation for the if then constraint that propagates the
	 * if- and else-parts of the constraint.
	 */
	public boolean propagate(SearchStateTracker t) {
		// Propagation is done by propagating all active parts
		if ((ifPart != null) && (!ifPart.propagate(t)))
			return false;
		// The else-part is reached only when the if-part propagated successfully.
		if ((elsePart != null) && (!elsePart.propagate(t)))
			return false;
		// If everything is ok, return successful
		return true;
	}

	/**
	 * Only the condition is hashed, and equals compares only the condition, so different if/else
	 * parts do not make two constraints differ.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((condition == null) ? 0 : condition.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		IfThenConstraint other = (IfThenConstraint) obj;
		if (condition == null && other.condition != null) {
			return false;
		} else if (condition != null && !condition.equals(other.condition))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder constraintStr = new StringBuilder("IF_THEN(");
		constraintStr.append(AbstractConstraint.formatVariables(variables)).append(')');
		return isDisabled() ? "[disabled] " + constraintStr.toString() : constraintStr.toString();
	}

	/**
	 * A null part on this side matches any part of obj.
	 */
	@Override
	public boolean reuseEquals(Object obj) {
		if(obj.getClass() != this.getClass()){
			return false;
		}
		if(this.condition != null && ! this.condition.reuseEquals(((IfThenConstraint) obj).condition)){
			return false;
		}
		if(this.ifPart != null && !this.ifPart.reuseEquals(((IfThenConstraint) obj).ifPart)){
			return false;
		}
		if(this.elsePart != null && !this.elsePart.reuseEquals(((IfThenConstraint) obj).elsePart)){
			return false;
		}
		return true;
	}
}
