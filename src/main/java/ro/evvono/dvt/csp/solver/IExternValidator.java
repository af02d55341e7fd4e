package ro.evvono.dvt.csp.solver;

/**
 * Interface to be implemented by those who want to introduce their own
 * validator for the solution
 */
public interface IExternValidator {

	/**
	 * Validate or not a solution.
	 * @param model the solved model
	 * @return true if the solution is valid
	 */
	public boolean validate(Model model);
}
