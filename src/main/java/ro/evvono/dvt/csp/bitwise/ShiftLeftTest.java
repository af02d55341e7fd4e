/*
 * Enumerates solutions of z = x shifted left by y, with x and z over 8-bit unsigned values and y
 * in 0..8. Each solution is printed in zero-padded binary and checked against
 * BigInteger.shiftLeft. The visitor counts solutions, and main compares the total with the
 * expected count.
 */
package ro.evvono.dvt.csp.bitwise;

import java.math.BigInteger;

import ro.evvono.dvt.csp.solution.SolutionVisitor;
import ro.evvono.dvt.csp.solver.AbstractSolver;
import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.solver.Solver;
import ro.evvono.dvt.csp.variables.IntVariable;

/**
 * Binary shift left operator test.
 * 
 */
public class ShiftLeftTest extends BinaryEncoder {

	public static void main(String[] args) {
		Model m = new Model(null, null);

		final int bits = 8;
		final IntVariable x = new IntVariable(m, false, Integer.MAX_VALUE, BigInteger.ZERO,
				BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE));
		final IntVariable y = new IntVariable(m, false, Integer.MAX_VALUE, BigInteger.ZERO, BigInteger.valueOf(bits));
		final IntVariable z = new IntVariable(m, false, Integer.MAX_VALUE, BigInteger.ZERO,
				BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE));

		z.eq(x.sl(y));

		Solver s = m.getSolver();
		final int seed = (int) Math.abs(System.currentTimeMillis() & 0xffff);
		out.println("Test seed = " + seed);
		s.getOptions().setSeed(seed);

		final int[] counter = new int[1];
		s.accept(new SolutionVisitor() {
			@Override
			public boolean visit(AbstractSolver s) {
				BigInteger xv = x.value();
				BigInteger yv = y.value();
				BigInteger zv = z.value();
				out.println("x = " + padLeft(bits, xv.toString(2)) + ", y = " + padLeft(bits, yv.toString(2))
						+ ", z = " + padLeft(bits, zv.toString(2)));
				// y is at most 8, so intValueExact cannot overflow here.
				if (!zv.equals(xv.shiftLeft(yv.intValueExact()))) {
					out.println("*** ERROR: Binary shift left not working");
				}
				counter[0]++;
				return true;
			}

			private String padLeft(int i, String s) {
				StringBuilder b = new StringBuilder();
				for (int j = s.length(); j < i; j++) {
					b.append("0");
				}
				b.append(s);
				return b.toString();
			}
		});
		s.solve();
		// z must stay within 0..255, so a shift by k admits only x < 2^(8-k); summing 256 + 128 +
		// ... + 1 over k = 0..8 gives 511.
		if (counter[0] != 511) {
			out.println("TEST FAIL!!!");
		}
		out.println("Test done " + counter[0] + " solutions in " + s.getElapsedTime() + " ms");
	}
}
