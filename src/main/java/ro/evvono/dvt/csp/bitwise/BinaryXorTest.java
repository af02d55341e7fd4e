/*
 * Checks the xor constraint on three 8-bit variables: z is constrained to x.xor(y) directly,
 * without bit decomposition. Each solution the solver reports is printed in padded binary,
 * compared with BigInteger.xor and counted. Any x and y in 0..255 give a z in the same range, so
 * 256*256 = 65536 solutions are expected.
 */
package ro.evvono.dvt.csp.bitwise;

import java.math.BigInteger;

import ro.evvono.dvt.csp.solution.SolutionVisitor;
import ro.evvono.dvt.csp.solver.AbstractSolver;
import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.solver.Solver;
import ro.evvono.dvt.csp.variables.IntVariable;

public class BinaryXorTest extends BinaryEncoder {

	public static void main(String[] args) {
		Model model = new Model(null, null);

		/* CSP problem:
		 * x, y, z :: 0..255 AND z == x xor y
		 */
		int bitwidth = 8;
		// Upper bound is (1 << 8) - 1 = 255.
		IntVariable x = new IntVariable(model, false, Integer.MAX_VALUE, BigInteger.ZERO, 
				BigInteger.ONE.shiftLeft(bitwidth).subtract(BigInteger.ONE));
		IntVariable y = new IntVariable(model, false, Integer.MAX_VALUE, BigInteger.ZERO,
				BigInteger.ONE.shiftLeft(bitwidth).subtract(BigInteger.ONE));
		IntVariable z = new IntVariable(model, false, Integer.MAX_VALUE, BigInteger.ZERO,
				BigInteger.ONE.shiftLeft(bitwidth).subtract(BigInteger.ONE));

		z.eq(x.xor(y));

		Solver solver = model.getSolver();
		int seed = (int)Math.abs(System.currentTimeMillis() & 0xFFFFL);
		out.println("Test seed = " + seed);
		solver.getOptions().setSeed(seed);

		// A single-element array lets the anonymous visitor update the count from inside the inner
		// class.
		final int[] count = new int[1];
		// base check is to verify of search of any solution is correct
		SolutionVisitor checker = new SolutionVisitor() {
			@Override
			public boolean visit(AbstractSolver solver) {
				BigInteger x1 = x.value();
				BigInteger y1 = y.value();
				BigInteger z1 = z.value();
				out.println("x = " + pad(bitwidth, x1.toString(2)) + ", y = " + pad(bitwidth, y1.toString(2)) +
						", z = " + pad(bitwidth, z1.toString(2)));
				if (!z1.equals(x1.xor(y1)))
					out.println("*** ERROR: Binary xor not working");
				++count[0];
				return true;
			}
			
			// Pads the binary string with leading zeros to the bit width, e.g. 101 becomes
			// 00000101.
			private String pad(int fitLength, String str) {
				StringBuilder result = new StringBuilder();
				for (int length = str.length(); length < fitLength; ++length)
					result.append("0");
				return result.append(str).toString();
			}
		};
		solver.accept(checker);
		solver.solve();

		if (count[0] != 65536) out.println("TEST FAIL!!!");
		out.println("Test done " + count[0] + " solutions in " + solver.getElapsedTime() + " ms");
	}
}
