package ro.evvono.dvt.csp.solver;

/**
 * The events that can occur during a solve action.
 */
public interface IRestartListener {
	
	/**
	 * Called before each restart iteration.
	 * @param model the model which is solved
	 */
	public void restart(Model model);
}
