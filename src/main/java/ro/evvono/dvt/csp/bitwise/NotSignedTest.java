/*
 * Checks bitwise NOT on signed variables spanning -256..255, comparing each solution against
 * BigInteger.not, which yields -x - 1. Every solution is printed and counted, and the total and
 * elapsed time are reported without an expected count.
 */
package ro.evvono.dvt.csp.bitwise;

import java.math.BigInteger;

import ro.evvono.dvt.csp.solution.SolutionVisitor;
import ro.evvono.dvt.csp.solver.AbstractSolver;
import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.solver.Solver;
import ro.evvono.dvt.csp.variables.IntVariable;

/**
 * Binary not operator test.
 * 
 */
public class NotSignedTest extends BinaryEncoder {

	public static void main(String[] args) {
		Model m = new Model(null, null);

		final int bits = 8;

		BigInteger maxValue = BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE);
		// With bits = 8, maxValue is 255 and minValue is -(255 + 1) = -256.
		BigInteger minValue = maxValue.add(BigInteger.ONE).negate();
		final IntVariable x = new IntVariable(m, true, Integer.MAX_VALUE, minValue, maxValue, "x");
		final IntVariable y = new IntVariable(m, true, Integer.MAX_VALUE, minValue, maxValue, "y");

		y.eq(x.not());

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
				out.println("x = " + padLeft(bits, xv.toString(2)) + ", y = " + padLeft(bits, yv.toString(2)));
				// -x - 1 maps -256..255 onto itself, e.g. x = 5 gives y = -6 and x = -256 gives y
				// = 255.
				if (!yv.equals(xv.not())) {
					out.println("*** ERROR: Binary not not working");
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
		out.println("Test done " + counter[0] + " solutions in " + s.getElapsedTime() + " ms");
	}
}
