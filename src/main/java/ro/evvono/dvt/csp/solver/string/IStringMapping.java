/*
 * Declares a two-way mapping between strings and BigInteger values, for single strings or arrays,
 * plus a size.
 */
package ro.evvono.dvt.csp.solver.string;

import java.math.BigInteger;

public interface IStringMapping {
	public BigInteger strValueAsInt(String value);

	public BigInteger[] strValueAsInt(String[] values);

	public String intValueAsStr(BigInteger value);

	public int size();
}
