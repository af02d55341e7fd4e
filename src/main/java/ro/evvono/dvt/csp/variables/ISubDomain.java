package ro.evvono.dvt.csp.variables;

import java.math.BigInteger;

/**
 * This represents a simple sub-domain for a {@link IDomain} for performing 
 * algebraic operations with other sub-domains.
 * 
 */
public interface ISubDomain {
	/**
	 * Calculates and returns the size of the domain
	 * @return the size
	 */
	BigInteger size();

	/**
	 * @return
	 * 		true if the size of the domain is zero, false otherwise
	 */
	default boolean isEmpty() {
		// Emptiness rests entirely on size(), so size() must never return null, and an empty
		// domain must report exactly zero. Any cost of computing size() is paid on every call
		// here.
		return size().equals(BigInteger.ZERO);
	}
	
	/**
	 * Provides a fresh copy of the domain
	 */
	ISubDomain copy();

	/**
	 * @return the lower bound of the domain
	 */
	BigInteger getLowerBound();

	/**
	 * @return the upper bound of the domain
	 */
	BigInteger getUpperBound();
	
	/**
	 * Creates a new sub-domain with the provided low and high limits
	 * @param low the low limit
	 * @param hi the upper limit
	 * @return the new domain
	 */
	ISubDomain newDomain(BigInteger low, BigInteger hi);
}
