/*
 * Checks the solver's right-shift constraint over 8-bit values by enumerating the solutions of z =
 * x >> y. Here x and z range over 0..255 and y over 0..8. The visitor prints each solution as
 * 8-digit binary, compares z with BigInteger.shiftRight, and counts the solutions. The count is
 * then checked against 2304, which is 256 values of x times 9 values of y, each pair fixing z.
 */
package ro.evvono.dvt.csp.bitwise;

import java.math.BigInteger;

import ro.evvono.dvt.csp.solution.SolutionVisitor;
import ro.evvono.dvt.csp.solver.AbstractSolver;
import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.solver.Solver;
import ro.evvono.dvt.csp.variables.IntVariable;

public class ShiftRightTest extends BinaryEncoder {

	public static void main(String[] args) {
		Model model = new Model(null, null);
		int bitWidth = 8;

		// The upper bound is (1 << 8) - 1 = 255, so x uses the full 8-bit range.
		IntVariable x = new IntVariable(model, false, Integer.MAX_VALUE, BigInteger.ZERO, BigInteger.ONE.shiftLeft(bitWidth).subtract(BigInteger.ONE));
		IntVariable y = new IntVariable(model, false, Integer.MAX_VALUE, BigInteger.ZERO, BigInteger.valueOf(bitWidth));
		IntVariable z = new IntVariable(model, false, Integer.MAX_VALUE, BigInteger.ZERO, BigInteger.ONE.shiftLeft(bitWidth).subtract(BigInteger.ONE));
		z.<IntVariable>eq(x.sr(y));

		Solver solver = model.getSolver();
		int seed = (int) Math.abs(System.currentTimeMillis() & 0xFFFFL);
		out.println("Test seed = " + seed);
		solver.getOptions().setSeed(seed);

		// A one-element array holds the counter because the anonymous visitor cannot assign a
		// captured local variable but can change an array element.
		final int[] solutionCount = new int[] { 0 };

		solver.accept(new SolutionVisitor() {
			
			@Override
			public boolean visit(AbstractSolver s) {
				BigInteger xvalue = x.value();
				BigInteger yvalue = y.value();
				BigInteger zvalue = z.value();

				out.println("x = " + padBinary(bitWidth, xvalue.toString(2)) + ", y = " + padBinary(bitWidth, yvalue.toString(2)) + ", z = " + padBinary(bitWidth, zvalue.toString(2)));
				// y is bounded to 0..8, so intValueExact always finds the value within int range.
				if (!zvalue.equals(xvalue.shiftRight(yvalue.intValueExact()))) {
					out.println("*** ERROR: Binary shift left not working");
				}
				solutionCount[0]++;
				return true;
			}
			
			// Left-pads with zeros up to bitWidth; for example "101" with width 8 becomes
			// "00000101". A string already at or past the width is returned unchanged.
			private String padBinary(int bitWidth, String binary) {
				StringBuilder result = new StringBuilder();
				for (int i = binary.length(); i < bitWidth; i++) {
					result.append("0");
				}
				return result.append(binary).toString();
			}
		});

		solver.solve();
		
		if (solutionCount[0] != 2304) {
			out.println("TEST FAIL!!!");
		}
		out.println("Test done " + solutionCount[0] + " solutions in " + solver.getElapsedTime() + " ms");
	}
}
