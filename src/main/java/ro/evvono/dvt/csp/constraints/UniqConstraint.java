/*
 * Fails propagation as soon as two instantiated variables hold the same value; variables without a
 * value are skipped and no domain is pruned. Calling reify() replaces the plain posted form with a
 * reified copy whose first variable is a boolean. That copy checks uniqueness only once the
 * boolean can no longer be zero. post() is refused after reification, and unpostReifConstraint()
 * removes the reified copy and its boolean from the model.
 */
package ro.evvono.dvt.csp.constraints;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

import ro.evvono.dvt.csp.solver.AbstractSolver;
import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.variables.IntDomain;
import ro.evvono.dvt.csp.variables.ReifBoolVariable;
import ro.evvono.dvt.csp.variables.SearchStateTracker;
import ro.evvono.dvt.csp.variables.Variable;

public class UniqConstraint extends AbstractConstraint {

	private ReifBoolVariable reifVariable;
	private AbstractConstraint reifiedConstraint;

	public static AbstractConstraint create(Model model, Variable... variables) {
		return new UniqConstraint(model, variables).post();
	}

	private UniqConstraint(Model model, Variable... vars) {
		super(model, vars);
	}

	@Override
	public AbstractConstraint getReifConstraint() {
		return reifiedConstraint;
	}

	@Override
	public boolean propagate(SearchStateTracker s) {
		// Holds the values seen so far; the size only presizes the set for the expected number of
		// values.
		Set<BigInteger> uniq = new HashSet<BigInteger>(variables.length * 2);

		for (int i = 0; i < variables.length; i++) {
			// Checked once per variable, so a long scan can still be stopped by timeout or by the
			// solver's interrupt supplier.
			if (model.getSolver().isInterrupted())
				throw new AbstractSolver.InterruptSolverException();

			if (variables[i].isInstantiated()) {
				// Example: values 3, 5, 3 add 3 and 5, then the third value, 3, is already
				// present, so propagation fails.
				if (uniq.contains(variables[i].value()))
					return false;
				else
					uniq.add(variables[i].value());
			}
		}

		return true;
	}

	@Override
	public AbstractConstraint post() {
		// Once reified, only the reified copy may be posted.
		if (reifiedConstraint != null)
			throw new UnsupportedOperationException();
		return super.post();
	}

	@Override
	public void unpostReifConstraint() {
		if( reifiedConstraint == null ) {
			return;
		}
		reifiedConstraint.unpost();
		model.removeVariable(reifVariable);
		reifiedConstraint = null;
		reifVariable = null;
	}
	
	@Override
	public ReifBoolVariable reify() {
		if( reifVariable != null ) {
			return reifVariable;
		}
		// The plain form is removed so that only the reified copy propagates.
		unpost();
		reifVariable = new ReifBoolVariable(model, this);
			
		// The boolean sits at index 0 and the original variables follow at indices 1 to n, which
		// is why toString formats from index 1.
		Variable[] reified = new Variable[variables.length + 1];
		reified[0] = reifVariable;
		System.arraycopy(variables, 0, reified, 1, variables.length);
		reifiedConstraint = new ReifiedConstraint(model, this, reified) {

			@Override
			public boolean propagate(SearchStateTracker s) {
				IntDomain reifBool = (IntDomain) variables[0].getDomain();

				// if the reified bool can still be 0, then no propagation is done
				if (reifBool.contains(BigInteger.ZERO))
					return true;

				// Delegates to the outer check, which reads the outer variables array and so the
				// original variables without the boolean.
				return UniqConstraint.this.propagate(s);
			}

			@Override
			public String toString() {
				StringBuilder sb = new StringBuilder(variables[0].getName());
				sb.append(" = UNIQ(");
				sb.append(formatVariables(1, variables)).append(')');
				return sb.toString();
			}

		};
		reifiedConstraint = reifiedConstraint.post();

		ReifBoolVariable bool = (ReifBoolVariable) reifiedConstraint.getVariables()[0];
		// post() may return a constraint with a different head boolean; the new boolean is then
		// removed from the model and that one is used instead.
		if (bool != reifVariable) {
			model.removeVariable(reifVariable);
			reifVariable = bool;
		}

		return reifVariable;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("UNIQ(");
		sb.append(AbstractConstraint.formatVariables(variables)).append(')');
		return isDisabled() ? "[disabled] " + sb.toString() : sb.toString();
	}
}
