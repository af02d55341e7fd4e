/*
 * Builds a model of three 32-bit integer variables and solves a small system: x and y at least
 * zero, x+y=7, x*y=6, and z=2x+4y. A seed taken from the clock is printed and passed to the
 * solver, and the visitor prints x, y and z for each solution it receives. The pairs (1,6) and
 * (6,1) meet the first three constraints, giving z=26 and z=16.
 */
package ro.evvono.dvt.csp.bitwise;

import java.math.BigInteger;

import ro.evvono.dvt.csp.solution.SolutionVisitor;
import ro.evvono.dvt.csp.solver.AbstractSolver;
import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.solver.Solver;
import ro.evvono.dvt.csp.variables.IntVariable;

public class EquationTest extends BinaryEncoder {

	public static void main(String[] args) {
		Model model = new Model(null, null);
		IntVariable x = new IntVariable(model, true, 32);
		IntVariable y = new IntVariable(model, true, 32);
		IntVariable z = new IntVariable(model, true, 32);
		x.ge(IntVariable.create(model, true, Integer.MAX_VALUE, BigInteger.ZERO));
		y.ge(IntVariable.create(model, true, Integer.MAX_VALUE, BigInteger.ZERO));
		x.add(y).eq(IntVariable.create(model, true, Integer.MAX_VALUE, BigInteger.valueOf(7)));
		x.mul(y).eq(IntVariable.create(model, true, Integer.MAX_VALUE, BigInteger.valueOf(6)));
		x.mul(IntVariable.create(model, true, Integer.MAX_VALUE, BigInteger.valueOf(2))).add(y.mul(IntVariable.create(model, true, Integer.MAX_VALUE, BigInteger.valueOf(4)))).eq(z);

		Solver solver = model.getSolver();
		// Masking keeps only the low 16 bits, so the seed lies in 0..65535 and Math.abs has
		// nothing to change. Printing it lets a run be repeated with the same seed.
		int seed = (int) Math.abs(System.currentTimeMillis() & 0xFFFFL);
		out.println("Test seed = " + seed);
		solver.getOptions().setSeed(seed);

		solver.accept(new SolutionVisitor() {
			
			@Override
			public boolean visit(AbstractSolver s) {
				BigInteger xvalue = x.value();
				BigInteger yvalue = y.value();
				BigInteger zvalue = z.value();

				// Returning true from visit is how the visitor answers the solver for each
				// solution.
				out.println("x = " + xvalue + ", y = " + yvalue + ", z = " + zvalue);
				return true;
			}
		});

		solver.solve();
		
		out.println("Test done");
	}
}
