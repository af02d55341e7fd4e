/*
 * Enumerates all solutions of z = x AND y over 10-bit unsigned values and verifies each one
 * against BigInteger.and in a solution visitor. Progress is printed every thousandth solution.
 * After solving, main compares the solution count with the number of x, y pairs.
 */
package ro.evvono.dvt.csp.bitwise;

import java.math.BigInteger;

import ro.evvono.dvt.csp.solution.SolutionVisitor;
import ro.evvono.dvt.csp.solver.AbstractSolver;
import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.solver.Solver;
import ro.evvono.dvt.csp.variables.IntVariable;

/**
 * Binary AND operator test.
 * 
 */
public class AndTest extends BinaryEncoder {

	public static void main(String[] args) {
		Model m = new Model(null, null);

		final int bits = 10;
		final IntVariable x = new IntVariable(m, false, Integer.MAX_VALUE, BigInteger.ZERO,
				BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE));
		final IntVariable y = new IntVariable(m, false, Integer.MAX_VALUE, BigInteger.ZERO,
				BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE));
		final IntVariable z = new IntVariable(m, false, Integer.MAX_VALUE, BigInteger.ZERO,
				BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE));

		z.eq(x.and(y));

		Solver s = m.getSolver();
		final int seed = (int) Math.abs(System.currentTimeMillis() & 0xffff);
		out.println("Test seed = " + seed);
		s.getOptions().setSeed(seed);

		// A one-element array holds the count because the anonymous visitor cannot assign to a
		// captured local variable.
		final int[] counter = new int[1];
		s.accept(new SolutionVisitor() {
			@Override
			public boolean visit(AbstractSolver s) {
				BigInteger xv = x.value();
				BigInteger yv = y.value();
				BigInteger zv = z.value();
				// Printing only at counts 0, 1000, 2000 and so on keeps output small across about
				// a million solutions.
				if (counter[0] % 1000 == 0) {
					out.println("[count = " + padLeft(7, Integer.toString(counter[0])) + "]  x = "
							+ padLeft(bits, xv.toString(2)) + ", y = " + padLeft(bits, yv.toString(2)) + ", z = "
							+ padLeft(bits, zv.toString(2)));
				}
				if (!zv.equals(xv.and(yv))) {
					out.println("*** ERROR: Binary and not working");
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
		// 1048576 = 2^10 × 2^10: x and y range freely over 1024 values each, and z is determined
		// by them.
		if (counter[0] != 1048576) {
			out.println("TEST FAIL!!!");
		}
		out.println("Test done " + counter[0] + " solutions in " + s.getElapsedTime() + " ms");
	}
}
