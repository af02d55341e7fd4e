/*
 * Checks per-bit and: binaryDecompose splits each of three integer variables into 10 bit
 * variables, and every bit of z is constrained to the and of the matching bits of x and y. Every
 * solution is compared with BigInteger.and and counted, but only every thousandth is printed. x
 * and y take 1024 values each and together fix z, so 1024*1024 = 1048576 solutions are expected.
 */
package ro.evvono.dvt.csp.bitwise;

import java.math.BigInteger;

import ro.evvono.dvt.csp.solution.SolutionVisitor;
import ro.evvono.dvt.csp.solver.AbstractSolver;
import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.solver.Solver;
import ro.evvono.dvt.csp.variables.IntDomain;
import ro.evvono.dvt.csp.variables.IntVariable;

public class BinaryAndTest extends BinaryEncoder {

	public static void main(String[] args) {
		Model model = new Model(null, null);

		/* CSP problem:
		 * x, y, z :: INT AND z1 == x1 & y1
		 */
		int bitwidth = 10;
		// The wide declared domain is narrowed by binaryDecompose, which ties each variable to the
		// weighted sum of its 10 bits and so limits it to 0..1023.
		IntVariable x = new IntVariable(model, false, Integer.MAX_VALUE, BigInteger.ZERO, IntDomain.MAX_VALUE);
		IntVariable y = new IntVariable(model, false, Integer.MAX_VALUE, BigInteger.ZERO, IntDomain.MAX_VALUE);
		IntVariable z = new IntVariable(model, false, Integer.MAX_VALUE, BigInteger.ZERO, IntDomain.MAX_VALUE);

		IntVariable[] xbits = binaryDecompose(x, bitwidth);
		IntVariable[] ybits = binaryDecompose(y, bitwidth);
		IntVariable[] zbits = binaryDecompose(z, bitwidth);

		for (int i = 0; i < bitwidth; ++i)
			zbits[i].eq(xbits[i].and(ybits[i]));

		Solver solver = model.getSolver();
		int seed = (int)Math.abs(System.currentTimeMillis() & 0xFFFFL);
		out.println("Test seed = " + seed);
		solver.getOptions().setSeed(seed);

		final int[] count = new int[1];
		// base check is to verify of search of any solution is correct
		SolutionVisitor checker = new SolutionVisitor() {
			@Override
			public boolean visit(AbstractSolver solver) {
				BigInteger x1 = x.value();
				BigInteger y1 = y.value();
				BigInteger z1 = z.value();
				// Printing only when the count is a multiple of 1000 keeps the output to 1049
				// lines out of 1048576 solutions.
				if (count[0] % 1000 == 0)
					out.println("[count = " + pad(7, Integer.toString(count[0])) + "]  x = " + pad(bitwidth, x1.toString(2)) +
						", y = " + pad(bitwidth, y1.toString(2)) + ", z = " + pad(bitwidth, z1.toString(2)));
				if (!z1.equals(x1.and(y1)))
					out.println("*** ERROR: Binary and not working");
				++count[0];
				return true;
			}
			
			// Left-pads with zeros to fitLength, e.g. pad(10, "101") gives "0000000101"; longer
			// strings are returned unchanged.
			private String pad(int fitLength, String str) {
				StringBuilder result = new StringBuilder();
				for (int length = str.length(); length < fitLength; ++length)
					result.append("0");
				return result.append(str).toString();
			}
		};
		solver.accept(checker);
		solver.solve();

		if (count[0] != 1048576) out.println("TEST FAIL!!!");
		out.println("Test done " + count[0] + " solutions in " + solver.getElapsedTime() + " ms");
	}
}
