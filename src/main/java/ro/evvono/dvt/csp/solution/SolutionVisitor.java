package ro.evvono.dvt.csp.solution;

import ro.evvono.dvt.csp.solver.AbstractSolver;

/**
 * Interface used by the solver while enumerating the solutions.<br/>
 * <p>
 * 
 * This callback will be called by the solver everytime a new solution is found
 * and at that moment all variables will be instantiated.
 */
public interface SolutionVisitor {

	/**
	 * Callback method which will be called, by the solver, for each found
	 * solution.
	 * 
	 * @param solver
	 *            the instance of the solver, necessary to access the values.
	 */
	boolean visit(AbstractSolver solver);
}
