package ro.evvono.dvt.csp.constraints;

import java.math.BigInteger;

import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.variables.IntDomain;
import ro.evvono.dvt.csp.variables.SearchStateTracker;
import ro.evvono.dvt.csp.variables.Variable;

/**
 * This constraint will not enforce the constrained variable to be instantiated,
 * but if both variable are instantiated, then only one, at most, may be true.
 *
 * This test will be done by regarding the zero value as 'true' and the
 * non-zero as 'false'. So, only one of the given 2 variables will be allowed to
 * have the zero value and the other must be non-zero.
 */
public class TrueOrConstraint extends AbstractConstraint {

	/**
	 * The associated constraint
	 */
	private AbstractConstraint constraint;

	/**
	 * Basic factory method. Creates and posts a constraint with two variables.
	 *
	 * @param model
	 *            the problem model
	 * @param constraint
	 *            the associated constraint
	 * @param v1
	 *            the first variable
	 * @param v2
	 *            the second variable
	 * @return the posted constraint
	 */
	public static AbstractConstraint createAndPost(Model model, AbstractConstraint constraint, Variable v1, Variable v2) {
		// The returned constraint may differ from the one created, because post() can return
		// another constraint.
		return create(model, constraint, v1, v2).post();
	}

	/**
	 * Basic factory method. Creates a constraint with two variables.
	 *
	 * @param model
	 *            the problem model
	 * @param constraint
	 *            the associated constraint
	 * @param v1
	 *            the first variable
	 * @param v2
	 *            the second variable
	 * @return created constraint
	 */
	public static AbstractConstraint create(Model model, AbstractConstraint constraint, Variable v1, Variable v2) {
		return new TrueOrConstraint(model, constraint, new Variable[] { v1, v2 });
	}

	/**
	 * Creates a constraint with the given variables.
	 *
	 * @param model
	 *            the problem model
	 * @param constraint
	 *            the associated constraint
	 * @param vars
	 *            a list with variables
	 */
	protected TrueOrConstraint(Model model, AbstractConstraint constraint, Variable[] vars) {
		super(model, vars);
		this.constraint = constraint;
	}

	@Override
	public AbstractConstraint getReifConstraint() {
		// This constraint has no reified form.
		return null;
	}

	@Override
	public AbstractConstraint getConstraint() {
		return constraint;
	}

	@Override
	public boolean propagate(SearchStateTracker s) {
		// Both domains are cast to IntDomain, so variables with other domain types fail here with
		// ClassCastException.
		IntDomain domain1 = (IntDomain) variables[0].getDomain();
		IntDomain domain2 = (IntDomain) variables[1].getDomain();

		// value() is read only after isInstantiated() is true; the && conditions below depend on
		// this order.
		boolean instantiated1 = variables[0].isInstantiated();
		boolean instantiated2 = variables[1].isInstantiated();

		// check if both are instantiated
		if (instantiated1 && instantiated2) {
			// Zero counts as true, so the only failing pair is (0, 0); every other pair of values
			// passes.
			if (domain1.value().equals(BigInteger.ZERO) && domain2.value().equals(BigInteger.ZERO))
				return false;
			else
				return true;
		}

		if (instantiated1 && domain1.value().equals(BigInteger.ZERO)) { // first
																		// is
																		// true
			if (!domain2.contains(BigInteger.ONE))
				return false;
			// When the first is zero, the second is narrowed to the single value 1, not merely to
			// its non-zero values. A domain without 1 therefore fails even if it holds other
			// non-zero values.
			variables[1].updateDomain(new IntDomain(BigInteger.ONE), s);
			return true;
		}

		if (instantiated2 && domain2.value().equals(BigInteger.ZERO)) { // second
																		// is
																		// true
			if (!domain1.contains(BigInteger.ONE))
				return false;
			variables[0].updateDomain(new IntDomain(BigInteger.ONE), s);
			return true;
		}

		// Neither variable is instantiated to zero, so there is nothing to prune yet.
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("TRUE_OR(");
		sb.append(AbstractConstraint.formatVariables(variables)).append(')');
		return isDisabled() ? "[disabled] " + sb.toString() : sb.toString();
	}
}
