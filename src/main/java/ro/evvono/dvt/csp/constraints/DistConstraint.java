package ro.evvono.dvt.csp.constraints;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.variables.IntDomain;
import ro.evvono.dvt.csp.variables.ReifBoolVariable;
import ro.evvono.dvt.csp.variables.SearchStateTracker;
import ro.evvono.dvt.csp.variables.Variable;
import ro.evvono.dvt.csp.variables.WeightedVariable;

/**
 * Class that represents DIST constraints. DIST constraints define a distribution
 * of probability for a set of constraints. The distribution is built based
 * on an array of weights attached to the actual constraints contained in the DIST
 * constraint. The weights are held by a variable of type {@link WeightedVariable},
 * whose value selects the contained constraint that is propagated.
 */
public class DistConstraint extends AbstractConstraint {

	/**
	 * Value that indicates that none of the contained constraints is
	 * selected.
	 */
	public static final BigInteger NONE = IntDomain.NEG_ONE;

	private ReifBoolVariable reification;

	private Variable[] allVariables;

	/**
	 * Creates a DIST relation constraint that defines a distribution of
	 * probabilities for the inner constraints passed as a parameter.
	 *
	 * @param model
	 *            the model on which this constraint is added
	 * @param constraints
	 *            the array of constraints that will be part of the DIST
	 * @param weights
	 *            the weights attached for each of the DIST constraint
	 * @return the newly created constraint
	 */
	public static AbstractConstraint create(final Model model,
			final AbstractConstraint[] constraints, final BigInteger[] weights) {

		// The constructor reserves a single empty slot, and the selector variable is placed there
		// before the variable list is cached and the constraint posted.
		DistConstraint d = new DistConstraint(model, constraints);
		d.variables[0] = new WeightedVariable(model, weights);
		d.getAllVariables();
		d.post();
		return d;
	}

	/**
	 * Selector first, then each inner constraint's variables in array order, with duplicates kept.
	 * The list is computed once.
	 */
	public Variable[] getAllVariables() {
		if (null != allVariables)
			return allVariables;
		final List<Variable> vars = new ArrayList<Variable>();
		vars.add(variables[0]);
		for (final AbstractConstraint c : constraints) {
			vars.addAll(Arrays.<Variable> asList(c.getAllVariables()));
		}
		allVariables = vars.toArray(new Variable[vars.size()]);
		return allVariables;

	}

	private AbstractConstraint[] constraints;
	private AbstractConstraint reifiedConstraint;

	@Override
	public AbstractConstraint getReifConstraint() {
		return reifiedConstraint;
	}

	/**
	 * variables[0] stays null until create stores the WeightedVariable.
	 */
	private DistConstraint(final Model model, final AbstractConstraint[] constraints) {
		super(model, new Variable[1]);
		this.constraints = constraints;
	}

	/**
	 * An open selector imposes nothing yet. NONE fails. Any other value must be a valid index: a
	 * selector of 2 propagates constraints[2] only.
	 */
	@Override
	public boolean propagate(final SearchStateTracker t) {
		IntDomain selectedDom = ((IntDomain) variables[0].getDomain());
		if (variables[0].isInstantiated()) {
			BigInteger selected = selectedDom.value();
			if (DistConstraint.NONE.equals(selected))
				return false;
			if (constraints[selected.intValue()].propagate(t))
				return true;
			return false;
		}

		return true;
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
		// Inside the wrapper, variables[0] is the reification and variables[1] is the selector.
		reifiedConstraint = new ReifiedConstraint(model, this, new Variable[] {
				reification, variables[0] }) {

			@Override
			public boolean propagate(final SearchStateTracker t) {
				// The DIST is enforced only when the reification is fixed to 1. A value of 0 or an
				// open value imposes nothing, and the reification is never narrowed here.
				if (variables[0].isInstantiated()
						&& BigInteger.ONE.equals(variables[0].value())) {
					return DistConstraint.this.propagate(t);
				} else {
					return true;
				}
			}

			@Override
			public String toString() {
				StringBuilder constraintStr = new StringBuilder(
						variables[0].getName()).append(" = DIST ");
				constraintStr.append(formatVariables(1, variables));
				return constraintStr.toString();
			}

		};

		reifiedConstraint = reifiedConstraint.post();
		return reification;
	}

	/**
	 * Only the selector variable contributes besides super; the inner constraints and weights do
	 * not take part in hashCode or equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((variables == null) ? 0 : Arrays.hashCode(variables));
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		DistConstraint other = (DistConstraint) obj;
		if (variables != null && (!Arrays.equals(variables, other.variables)))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder constraintStr = new StringBuilder("DIST ");
		constraintStr.append(formatVariables(variables));
		return isDisabled() ? "[disabled] " + constraintStr.toString()
				: constraintStr.toString();
	}
}
