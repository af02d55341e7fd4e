/*
 * Enumerates every assignment of four variables in 0..15 that are pairwise different and checks
 * each one the solver reports. The six pairwise != constraints are reified to booleans, joined
 * with and, and the conjunction is equated to 1. A visitor registered before solve() prints each
 * solution, flags any equal pair and counts it. The count is compared with 16*15*14*13 = 43680,
 * the number of ordered choices of four distinct values.
 */
package ro.evvono.dvt.csp.bitwise;

import java.math.BigInteger;

import ro.evvono.dvt.csp.solution.SolutionVisitor;
import ro.evvono.dvt.csp.solver.AbstractSolver;
import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.solver.Solver;
import ro.evvono.dvt.csp.variables.IntVariable;
import ro.evvono.dvt.csp.variables.ReifBoolVariable;

public class AllDifferentTest extends BinaryEncoder {

	public static void main(String[] args) {
		Model model = new Model(null, null);

		/* CSP problem:
		 * x, y, z, w :: 0..15 AND x != y & x != z & x != w & y != z & y != w & z != w
		 */
		int bitwidth = 4;
		// Domain is 0..15, since (1 << 4) - 1 = 15.
		IntVariable x = new IntVariable(model, false, bitwidth, BigInteger.ZERO, 
				BigInteger.ONE.shiftLeft(bitwidth).subtract(BigInteger.ONE));
		IntVariable y = new IntVariable(model, false, bitwidth, BigInteger.ZERO,
				BigInteger.ONE.shiftLeft(bitwidth).subtract(BigInteger.ONE));
		IntVariable z = new IntVariable(model, false, bitwidth, BigInteger.ZERO,
				BigInteger.ONE.shiftLeft(bitwidth).subtract(BigInteger.ONE));
		IntVariable w = new IntVariable(model, false, bitwidth, BigInteger.ZERO,
				BigInteger.ONE.shiftLeft(bitwidth).subtract(BigInteger.ONE));

		// all these variables has to be different
		ReifBoolVariable xy = x.ne(y).reify();
		ReifBoolVariable xz = x.ne(z).reify();
		ReifBoolVariable xw = x.ne(w).reify();
		ReifBoolVariable yz = y.ne(z).reify();
		ReifBoolVariable yw = y.ne(w).reify();
		ReifBoolVariable zw = z.ne(w).reify();
		// Equating the conjunction with 1 requires all six reified disequalities to be true at
		// once.
		xy.and(xz).and(xw).and(yz).and(yw).and(zw)
			.eq(IntVariable.create(model, true, Integer.MAX_VALUE, BigInteger.ONE));

		Solver solver = model.getSolver();
		// Masking keeps the low 16 bits of the clock, so the seed lies in 0..65535 and is printed
		// with the results.
		int seed = (int)Math.abs(System.currentTimeMillis() & 0xFFFFL);
		out.println("Test seed = " + seed);
		solver.getOptions().setSeed(seed);

		// A one-element array lets the anonymous visitor increment a counter held by this
		// effectively final local.
		final int[] count = new int[1];
		// base check is to verify of search of any solution is correct
		SolutionVisitor checker = new SolutionVisitor() {
			@Override
			public boolean visit(AbstractSolver solver) {
				BigInteger x1 = x.value();
				BigInteger y1 = y.value();
				BigInteger z1 = z.value();
				BigInteger w1 = w.value();
				out.println("x = " + pad(3, x1.toString()) + ", y = " + pad(3, y1.toString()) +
						", z = " + pad(3, z1.toString()) + ", w = " + pad(3, w1.toString()));
				if (x1.equals(y1) || x1.equals(z1) || x1.equals(w1) ||
						y1.equals(z1) || y1.equals(w1) || z1.equals(w1)) {
					out.println("*** ERROR: Unique not working");
				}
				++count[0];
				return true;
			}
			
			// Left-pads with spaces so columns line up, e.g. pad(3, "7") gives "  7"; longer
			// strings are returned unchanged.
			private String pad(int fitLength, String str) {
				StringBuilder result = new StringBuilder();
				for (int length = str.length(); length < fitLength; ++length)
					result.append(" ");
				return result.append(str).toString();
			}
		};
		solver.accept(checker);
		solver.solve();

		if (count[0] != 43680) out.println("TEST FAIL!!!");
		out.println("Test done " + count[0] + " solutions in " + solver.getElapsedTime() + " ms");
	}
}
