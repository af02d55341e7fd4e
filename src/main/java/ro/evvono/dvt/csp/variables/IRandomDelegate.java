package ro.evvono.dvt.csp.variables;

import java.math.BigInteger;
import java.util.Random;

/**
 * Delegate for selecting random candidate values from a domain.
 *
 */
public interface IRandomDelegate {
	/**
	 * Selects a candidate value from the given domain.
	 *  
	 * @param domain the domain of the variable to select value from
	 * @param strategy the strategy to be applied
	 * @param rnd the random generator to use
	 * @param tracker the search state tracker
	 * @return the candidate
	 */
	public BigInteger randomCandidate(IDomain domain, IDomain.SearchStrategy strategy, Random rnd, SearchStateTracker tracker);
}
