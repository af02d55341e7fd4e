/*
 * Exercises the model's ifThenElse with the condition y = x and the branches z1 = y and z2 = y,
 * with x pinned to 5 and every variable in 0..15. The visitor prints each solution in space-padded
 * decimal and counts it. No value check is made, so the test rests on the total count compared
 * after solve.
 */
package ro.evvono.dvt.csp.bitwise;

import java.math.BigInteger;

import ro.evvono.dvt.csp.solution.SolutionVisitor;
import ro.evvono.dvt.csp.solver.AbstractSolver;
import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.solver.Solver;
import ro.evvono.dvt.csp.variables.IntVariable;

/**
 * IfThenElse operator test.
 * 
 */
public class IfThenElseTest extends BinaryEncoder {
	public static void main(String[] args) {
		Model m = new Model(null, null);

		int bits = 4;
		final IntVariable x = new IntVariable(m, false, bits, BigInteger.ZERO,
				BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE));
		final IntVariable y = new IntVariable(m, false, bits, BigInteger.ZERO,
				BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE));
		final IntVariable z1 = new IntVariable(m, false, bits, BigInteger.ZERO,
				BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE));
		final IntVariable z2 = new IntVariable(m, false, bits, BigInteger.ZERO,
				BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE));

		m.ifThenElse(y.eq(x), z1.eq(y), z2.eq(y));
		x.eq(IntVariable.create(m, true, Integer.MAX_VALUE, BigInteger.valueOf(5)));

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
				BigInteger z1v = z1.value();
				BigInteger z2v = z2.value();
				out.println("x = " + padLeft(3, xv.toString()) + ", y = " + padLeft(3, yv.toString()) + ", z1 = "
						+ padLeft(3, z1v.toString()) + ", z2 = " + padLeft(3, z2v.toString()));
				counter[0]++;
				return true;
			}

			// Pads with spaces rather than zeros to width i, since values are printed in decimal;
			// e.g. "5" becomes "  5" for width 3.
			private String padLeft(int i, String s) {
				StringBuilder b = new StringBuilder();
				for (int j = s.length(); j < i; j++) {
					b.append(" ");
				}
				b.append(s);
				return b.toString();
			}
		});
		s.solve();
		// 256 = 16 + 15 × 16: with y = 5, z1 is 5 and z2 takes any of 16 values; for each of the
		// other 15 y values, z2 equals y and z1 is free.
		if (counter[0] != 256) {
			out.println("TEST FAIL!!!");
		}
		out.println("Test done " + counter[0] + " solutions in " + s.getElapsedTime() + " ms");
	}
}
