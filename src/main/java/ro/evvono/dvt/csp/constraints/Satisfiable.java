package ro.evvono.dvt.csp.constraints;

/**
 * Interface for objects that can be satisfied or unsatisfied. The method
 * {@link #isSatisfied()} returns the result of the checks done by the object.
 */
public interface Satisfiable {

	/**
	 * @return the value stating if the object is satisfied
	 */
	public boolean isSatisfied();

}
