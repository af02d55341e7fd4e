package ro.evvono.dvt.csp.variables;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Random;

/**
 * Domain of values from which a {@link Variable} chooses its values.
 * 
 * It extends {@link ISubDomain} with set operations and value selection.
 * 
 */
public interface IDomain extends ISubDomain {
	/**
	 * Strategy passed to randomCandidate; IRandomDelegate takes the same enum. The set operations
	 * below return the resulting domain, and callers such as BoolVariable.mux use that returned
	 * value. copy and newDomain narrow the ISubDomain return types to IDomain so callers need no
	 * cast.
	 */
	public enum SearchStrategy {LOWER_BOUND, UPPER_BOUND, SUBDOMAIN_FIRST, RANDOM};
	
	/**
	 * Provides a fresh copy of the domain
	 */
	@Override
	IDomain copy();

	/**
	 * @return the value of the domain if it is a singleton
	 */
	BigInteger value();
	
	/**
	 * Checks if the argument value is present in the domain or not.
	 * 
	 * @param val the value to check
	 * @return {@code true} if the value is contained, {@code false} otherwise.
	 */
	boolean contains(BigInteger val);
	
	/**
	 * Removes a value from the domain.
	 * @param val the value to remove from the domain
	 * @return the resulting domain
	 */
	IDomain remove(BigInteger val);
	
	/**
	 * Removes an interval of values from the domain
	 * 
	 * @param low the low limit of the interval
	 * @param hi the upper limit of the interval
	 * @return the resulting domain
	 */
	IDomain remove(BigInteger low, BigInteger hi);
	
	/**
	 * Removes the values of the argument from the current domain
	 * @param v the domain whose values are removed
	 * @return the resulting domain
	 */
	IDomain remove(IDomain v);
	
	/**
	 * Performs an intersection between the current domain and the argument
	 * @param v the other domain
	 * @return the resulting domain
	 */
	IDomain intersect(IDomain v);
	
	/**
	 * Performs an intersection between the current domain and the interval
	 * @param low low limit of the interval
	 * @param hi upper limit of the interval
	 * @return the resulting domain
	 */
	IDomain intersect(BigInteger low, BigInteger hi);	
	
	/**
	 * Performs an union between the current domain and the argument
	 * @param v the other domain with which the union is performed
	 * @return the domain created as an union of the one this has been called 
	 * upon and the argument.
	 */
	IDomain merge(IDomain v);

	/**
	 * Selects a candidate value from the current domain, using the requested
	 * strategy and the provided {@link Random} generator.
	 * 
     * @param strategy the strategy to apply
     * @param rnd the random generator to use
	 * @return the candidate value
	 */
	public BigInteger randomCandidate(SearchStrategy strategy, Random rnd);
	
	/**
	 * Creates a new domain of the same type as this one, provided the new 
	 * limits 
	 * 
	 * @param low the low limit of the interval
	 * @param hi the upper limit of the interval
	 * @return the newly created domain
	 */
	@Override
	IDomain newDomain(BigInteger low, BigInteger hi);
	
	/**
	 * Provides an empty domain of the same type as this one
	 * @return the new domain
	 */
	IDomain newDomain();
	
	/**
	 * Provides an iterator through the elements of the domain.
	 * 
	 * @return an iterator for the contained values
	 */
	Iterator<BigInteger> iterator();
}
