/*
 * Constrains variables[0] to share a value with at least one of the following variables. create
 * builds the array as [v0, others...] and posts it. propagate narrows v0 to the union of the other
 * domains. reify unposts the plain constraint and posts an anonymous ReifiedConstraint over
 * [reification, v0, others...], which forces the reification to 0 when v0 cannot meet any other
 * domain. post and reify exclude each other through reifiedConstraint.
 */
package ro.evvono.dvt.csp.constraints;

import java.math.BigInteger;
import java.util.Arrays;

import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.variables.IDomain;
import ro.evvono.dvt.csp.variables.IntDomain;
import ro.evvono.dvt.csp.variables.ReifBoolVariable;
import ro.evvono.dvt.csp.variables.SearchStateTracker;
import ro.evvono.dvt.csp.variables.Variable;

/**
 * Class that represents an INSIDE expression constraint.
 * 
 * 
 */

public class InsideConstraint extends AbstractConstraint {

	private AbstractConstraint reifiedConstraint;
	private ReifBoolVariable reification;

	/**
	 * Creates an INSIDE expression constraint given a variable and an array of
	 * variables.<br/>
	 * <br/>
	 * The newly created constraint will check if the first variable has the
	 * same value with at least one of the array values provided as the second
	 * parameter.
	 * 
	 * @param model
	 *            the constraint model to which the constraint will be added
	 * @param v0
	 *            a variable value of which will be tested against all the other
	 *            variables for equality
	 * @param otherVars
	 *            a list of other variables whose values will be tested for
	 *            equality with that of v0.
	 * @return the newly created constraint
	 */
	public static AbstractConstraint create(final Model model, final Variable v0,
			Variable... otherVars) {

		// The constructor receives only otherVars, and the array is then replaced. For example,
		// create(m, x, a, b) leaves variables = [x, a, b].
		InsideConstraint c = new InsideConstraint(model, otherVars);
		c.variables = new Variable[otherVars.length + 1];
		c.variables[0] = v0;
		System.arraycopy(otherVars, 0, c.variables, 1, otherVars.length);
		return c.post();
	}

	// use factory method
	protected InsideConstraint(final Model model, final Variable... variables) {
		super(model, variables);
	}

	@Override
	public AbstractConstraint getReifConstraint() {
		return reifiedConstraint;
	}

	@Override
	public boolean propagate(final SearchStateTracker t) {

		IDomain dom0 = variables[0].getDomain();
		// Once v0 is fixed, the constraint reports true if any other domain still contains its
		// value and false otherwise.
		if (variables[0].isInstantiated()) {
			for (int i = 1; i < variables.length; i++) {
				if (variables[i].getDomain().contains(variables[0].value()))
					return true;
			}
			return false;
		}

		// Assumes at least one other variable. For example, v0 in {1..5} with a = {2} and b = {7}
		// merges to {2,7} and narrows v0 to {2}.
		IDomain domin = variables[1].getDomain();
		for (int i = 2; i < variables.length; i++)
			domin = domin.merge(variables[i].getDomain());
		dom0 = dom0.intersect(domin);
		if (dom0.isEmpty()) {
			return false;
		}
		variables[0].updateDomain(dom0, t);
		// Reports true if some other domain overlaps the narrowed v0 domain.
		for (int i = 1; i < variables.length; i++) {
			IDomain dom = variables[i].getDomain().intersect(dom0);
			if (!dom.isEmpty())
				return true;
		}
		return false;
	}

	@Override
	public boolean isAlways(boolean truth) {
		// Decides only when v0 is fixed, returning at the first variable that is either fixed to
		// v0's value (truth) or whose domain still holds it (false). If none holds it, the answer
		// is !truth.
		if (variables[0].isInstantiated()) {
			for (int i = 1; i < variables.length; i++) {
				if (variables[i].isInstantiated()
						&& variables[i].value().equals(variables[0].value()))
					return truth;
				if (variables[i].getDomain().contains(variables[0].value()))
					return false;
			}
			return !truth;
		}
		return false;
	}

	@Override
	public AbstractConstraint post() {
		if (reifiedConstraint != null)
			throw new UnsupportedOperationException();
		return super.post();
	}

	@Override
	public void unpostReifConstraint() {
		if (reifiedConstraint == null)
			return;
		reifiedConstraint.unpost();
		model.removeVariable(reification);
		reifiedConstraint = null;
		reification = null;
	}

	@Override
	public ReifBoolVariable reify() {
		if (reification != null)
			return reification;
		unpost();
		reification = new ReifBoolVariable(model, this);

		if (isAlways(true)) {
			reification.setDomain(new IntDomain(BigInteger.ONE));
		} else if (isAlways(false)) {
			reification.setDomain(new IntDomain(BigInteger.ZERO));
		}
		// Every index shifts by one inside the wrapper: 0 is the reification, 1 is v0, and 2
		// onward are the others.
		Variable[] rVars = new Variable[variables.length + 1];
		rVars[0] = reification;
		System.arraycopy(variables, 0, rVars, 1, variables.length);
		reifiedConstraint = new ReifiedConstraint(model, this, rVars) {
			@Override
			public boolean propagate(final SearchStateTracker t) {
				IntDomain dom0 = (IntDomain) variables[0].getDomain();
				boolean var0Inst = variables[0].isInstantiated(),
						var1Inst = variables[1].isInstantiated();
				// A reification fixed to 1 delegates to the plain propagate. Fixed otherwise, it
				// fails only when v0 and some other variable are both fixed to the same value.
				if (var0Inst) {
					if (dom0.value().equals(BigInteger.ONE))
						return InsideConstraint.this.propagate(t);
					else if (var1Inst) {
						for (int i = 2; i < variables.length; i++) {
							Variable v = variables[i];
							if (v.isInstantiated()
									&& v.value().equals(variables[1].value()))
								return false;
						}
						return true;
					}
					return true;
				}

				// Needs at least one other variable. If v0's domain misses their merged domains,
				// the reification is set to 0, or the wrapper fails when 0 is no longer allowed.
				IDomain domin = variables[2].getDomain();
				for (int i = 3; i < variables.length; i++)
					domin = domin.merge(variables[i].getDomain());

				if (variables[1].getDomain().intersect(domin).isEmpty()) {
					if (!dom0.contains(BigInteger.ZERO))
						return false;
					variables[0].updateDomain(new IntDomain(BigInteger.ZERO), t);
					return true;
				}
				return true;

			}

			@Override
			public String toString() {
				StringBuilder constraintStr = new StringBuilder(
						variables[0].toString())
						.append(" = ")
						.append(variables[1].toString())
						.append(" INSIDE ").append(Arrays.asList(variables).subList(2, variables.length));
				return constraintStr.toString();
			}
		};
		// Keeps the posted instance so unpostReifConstraint can unpost it later.
		reifiedConstraint = reifiedConstraint.post();
		return reification;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public String toString() {
		StringBuilder constraintStr = new StringBuilder(variables[0].toString())
				.append(" INSIDE ").append(Arrays.asList(variables).subList(1, variables.length));

		return isDisabled() ? "[disabled] " + constraintStr.toString()
				: constraintStr.toString();
	}

	@Override
	public boolean reuseEquals(Object obj) {
		if(obj.getClass() != this.getClass()){
			return false;
		}
		// Element-wise and order-sensitive comparison, with v0 first.
		return Arrays.equals(this.variables, ((InsideConstraint)obj).variables);
	}
}
