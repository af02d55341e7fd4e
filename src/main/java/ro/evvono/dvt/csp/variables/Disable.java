/*
 * Acts as a constraint over one variable that never prunes anything. Propagation always succeeds,
 * post and unpost do nothing, and isDefault reports true. It has no reified constraint form
 * (null), although reify still wraps it in a ReifBoolVariable. Its text form is the variable's
 * name.
 */
package ro.evvono.dvt.csp.variables;

import ro.evvono.dvt.csp.constraints.AbstractConstraint;
import ro.evvono.dvt.csp.solver.Model;

/**
 * No-op default constraint over a single variable
 * 
 */
public class Disable extends AbstractConstraint {
	
	protected Disable(Model model, Variable v) {
		super(model, new Variable[] { v });
	}

	@Override
	public AbstractConstraint getReifConstraint() {
		return null;
	}

	@Override
	public boolean propagate(SearchStateTracker state) {
		return true;
	}

	@Override
	public String toString() {
		return variables[0].getName();
	}

	@Override
	public boolean isDefault() {
		return true;
	}

	@Override
	public ReifBoolVariable reify() {
		return new ReifBoolVariable(model, this);
	}

	@Override
	public AbstractConstraint post() {
		return this;
	}

	@Override
	public void unpost() {
	}

}
