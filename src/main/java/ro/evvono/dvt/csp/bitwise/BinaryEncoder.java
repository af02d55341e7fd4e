package ro.evvono.dvt.csp.bitwise;

import java.io.PrintStream;
import java.math.BigInteger;

import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.variables.BoolVariable;
import ro.evvono.dvt.csp.variables.IntVariable;

/**
 * Utility helper class to be used to automatically encode/decode
 * variables in binary in order to apply bitwise operations.
 */
public class BinaryEncoder {
protected static final PrintStream out = System.out;


	/**
	 * Transform a variable value into its binary representation.
	 * @param var the variable to be binary decomposed
	 * @param bitwidth number of bits to be used for the binary representation
	 * @return an ordered variable array (in increasing order of their weight) that
	 * represent the binary value of <code>var</code>.
	 * Variable <code>var</code> is now constrained to be equal to the weighted sum of all
	 * binary variables with the array from this method.
	 */
	public static IntVariable[] binaryDecompose(IntVariable var, int bitwidth) {
		IntVariable[] result = new IntVariable[bitwidth];
		Model model = var.getModel();
		
		// The sum starts from the constant 0, so a bitwidth of 0 returns an empty array and
		// constrains var to 0.
		IntVariable sum = IntVariable.create(model, true, Integer.MAX_VALUE, BigInteger.ZERO);
		
		// check out each bit of variable and create corresponding variable
		// meant to store bit value
		for (int i = 0; i < bitwidth; ++i) {
			result[i] = new BoolVariable(model);
			// Bit i is weighted by 2^i; for bits 1, 0, 1 the sum is 1 + 0 + 4 = 5.
			IntVariable term = result[i].mul(IntVariable.create(model,
					true, Integer.MAX_VALUE, BigInteger.ONE.shiftLeft(i)));
			sum = sum.add(term);
		}

		// constrain the variable to be equal to the sum of all bit variables,
		// each multiplied by the power of 2 given by the index of the bit
		var.eq(sum);

		// Each bit is 0 or 1, so the posted equality limits var to 0..2^bitwidth - 1; array index
		// i is bit position i.
		return result;
	}
}
