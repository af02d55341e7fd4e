/*
 * Checks each IntVariable operator and relation by enumeration. A small model is built, every
 * solution is collected with ModelConstraintsTest.solutions, and the set must equal the tuples
 * that a plain BigInteger computation gives over the same ranges. assertUnary and assertBinary
 * expect one tuple of inputs and result for each combination of inputs, and a null from the plain
 * function marks a combination with no solution. assertRelation checks each relation twice:
 * posted, and reified into a 0/1 variable. Further cases fix a result to a constant and check that
 * propagation keeps exactly the inputs that give it.
 */
package ro.evvono.dvt.csp.variables;

import static java.math.BigInteger.valueOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static ro.evvono.dvt.csp.solver.ModelConstraintsTest.solutions;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

import ro.evvono.dvt.csp.constraints.AbstractConstraint;
import ro.evvono.dvt.csp.constraints.BitVectorPropagators;
import ro.evvono.dvt.csp.solver.Model;

/**
 * Enumerates small models of each operator and compares them with plain counting.
 */
class IntVariableOperatorsTest {
	private static final BigInteger ONE = BigInteger.ONE;
	private static final BigInteger ZERO = BigInteger.ZERO;

	private static void assertUnary(boolean signed, int bits, long lo, long hi, UnaryOperator<IntVariable> op,
			Function<BigInteger, BigInteger> plain) {
		Model m = new Model(null, null);
		IntVariable x = new IntVariable(m, signed, bits, valueOf(lo), valueOf(hi), "x");
		IntVariable z = op.apply(x);
		Set<List<BigInteger>> expected = new HashSet<>();
		for (long a = lo; a <= hi; a++)
			expected.add(Arrays.asList(valueOf(a), plain.apply(valueOf(a))));
		assertEquals(expected, solutions(m, x, z));
	}

	private static void assertBinary(boolean signed, long lo, long hi, BinaryOperator<IntVariable> op,
			BiFunction<BigInteger, BigInteger, BigInteger> plain) {
		Model m = new Model(null, null);
		// Both operands are 4 bits wide, so lo and hi must fit that width and sign.
		IntVariable x = new IntVariable(m, signed, 4, valueOf(lo), valueOf(hi), "x");
		IntVariable y = new IntVariable(m, signed, 4, valueOf(lo), valueOf(hi), "y");
		IntVariable z = op.apply(x, y);
		Set<List<BigInteger>> expected = new HashSet<>();
		for (long a = lo; a <= hi; a++)
			for (long b = lo; b <= hi; b++) {
				BigInteger r = plain.apply(valueOf(a), valueOf(b));
				// A null result marks a pair with no solution, such as a zero divisor.
				if (r != null)
					expected.add(Arrays.asList(valueOf(a), valueOf(b), r));
			}
		assertEquals(expected, solutions(m, x, y, z), "[" + lo + ", " + hi + "]");
	}

	private static void assertRelation(BiFunction<IntVariable, IntVariable, AbstractConstraint> relation,
			BiPredicate<BigInteger, BigInteger> plain) {
		Set<List<BigInteger>> posted = new HashSet<>();
		Set<List<BigInteger>> reified = new HashSet<>();
		// Over -3..2 on both sides: posted keeps only the pairs where the relation holds, while
		// reified keeps all 36 pairs with 1 or 0.
		for (long a = -3; a <= 2; a++)
			for (long b = -3; b <= 2; b++) {
				boolean holds = plain.test(valueOf(a), valueOf(b));
				if (holds)
					posted.add(Arrays.asList(valueOf(a), valueOf(b)));
				reified.add(Arrays.asList(valueOf(a), valueOf(b), holds ? ONE : ZERO));
			}
		Model m = new Model(null, null);
		IntVariable x = new IntVariable(m, true, 4, valueOf(-3), valueOf(2), "x");
		IntVariable y = new IntVariable(m, true, 4, valueOf(-3), valueOf(2), "y");
		relation.apply(x, y);
		assertEquals(posted, solutions(m, x, y));

		// A fresh model, so that the reified relation is not also posted.
		m = new Model(null, null);
		x = new IntVariable(m, true, 4, valueOf(-3), valueOf(2), "x");
		y = new IntVariable(m, true, 4, valueOf(-3), valueOf(2), "y");
		IntVariable b = relation.apply(x, y).reify();
		assertEquals(reified, solutions(m, x, y, b));
	}

	@Test
	void arithmetic() {
		assertBinary(true, -5, 3, IntVariable::add, BigInteger::add);
		assertBinary(true, -5, 3, IntVariable::sub, BigInteger::subtract);
		/* an unsigned difference wraps to the result's width, one bit wider */
		assertBinary(false, 3, 9, IntVariable::sub, (a, b) -> a.subtract(b).and(valueOf(31)));
		assertBinary(true, -5, 3, IntVariable::mul, BigInteger::multiply);
		// Signed div truncates toward zero like BigInteger.divide: -5 / 2 = -2; b = 0 has no
		// solution.
		assertBinary(true, -5, 3, IntVariable::div, (a, b) -> b.signum() == 0 ? null : a.divide(b));
		// The unsigned range 3..9 never holds a zero divisor, so every pair has a result.
		assertBinary(false, 3, 9, IntVariable::mod, BigInteger::mod);
		// Signed mod follows remainder and takes the dividend's sign: -5 rem 3 = -2.
		assertBinary(true, -5, 3, IntVariable::mod, (a, b) -> b.signum() == 0 ? null : a.remainder(b));
		// Bases and exponents in 1..3 keep the results between 1 and 3^3 = 27.
		assertBinary(false, 1, 3, IntVariable::pow, (a, b) -> a.pow(b.intValue()));
		assertBinary(true, -5, 3, IntVariable::min, BigInteger::min);
		assertBinary(true, -5, 3, IntVariable::max, BigInteger::max);
		assertUnary(true, 4, -5, 3, IntVariable::neg, BigInteger::negate);
		assertUnary(true, 4, -5, 3, IntVariable::abs, BigInteger::abs);
		assertUnary(true, 4, -5, 3, IntVariable::sign, a -> valueOf(a.signum()));

		/* a known quotient narrows a dividend or a divisor of either sign */
		Model m = new Model(null, null);
		IntVariable x = new IntVariable(m, true, 5, valueOf(-9), valueOf(9), "x");
		IntVariable y = new IntVariable(m, true, 5, valueOf(-9), valueOf(9), "y");
		// x / y = -1 keeps pairs whose truncated quotient is -1, such as x = 3, y = -2.
		x.div(y).eq(IntVariable.create(m, true, 5, valueOf(-1)));
		// q shares y, so it must follow y's narrowed values: for y = -2, q = -6 / -2 = 3.
		IntVariable q = IntVariable.create(m, true, 5, valueOf(-6)).div(y);
		Set<List<BigInteger>> expected = new HashSet<>();
		for (long a = -9; a <= 9; a++)
			for (long b = -9; b <= 9; b++)
				if (b != 0 && a / b == -1)
					expected.add(Arrays.asList(valueOf(a), valueOf(b), valueOf(-6 / b)));
		assertEquals(expected, solutions(m, x, y, q));

		/* a known remainder leaves the dividends of the domain that give it */
		m = new Model(null, null);
		x = new IntVariable(m, false, 5, valueOf(0), valueOf(11), "x");
		y = new IntVariable(m, false, 5, valueOf(0), valueOf(11), "y");
		// x mod y = 2 keeps pairs such as (7, 5) and (2, 3); the expected loop starts y at 1,
		// since a zero divisor gives no solution.
		x.mod(y).eq(IntVariable.create(m, false, 5, valueOf(2)));
		expected.clear();
		for (long a = 0; a <= 11; a++)
			for (long b = 1; b <= 11; b++)
				if (a % b == 2)
					expected.add(Arrays.asList(valueOf(a), valueOf(b)));
		assertEquals(expected, solutions(m, x, y));

		/* a known difference, wrapped or not, leaves the pairs that give it, and none more */
		for (long difference : new long[] { 3, 17 }) {
			m = new Model(null, null);
			x = new IntVariable(m, false, 4, valueOf(0), valueOf(15), "x");
			y = new IntVariable(m, false, 4, valueOf(0), valueOf(15), "y");
			// The difference is read at 5 bits: 3 comes from pairs such as (5, 2), while 17 comes
			// only from (0, 15), since -15 & 31 = 17.
			x.sub(y).eq(IntVariable.create(m, false, 5, valueOf(difference)));
			expected.clear();
			for (long a = 0; a <= 15; a++)
				for (long b = 0; b <= 15; b++)
					if (((a - b) & 31) == difference)
						expected.add(Arrays.asList(valueOf(a), valueOf(b)));
			assertEquals(expected, solutions(m, x, y), "difference " + difference);
		}

		/* a known negative product leaves every pair of its factors */
		m = new Model(null, null);
		x = new IntVariable(m, true, 8, valueOf(-100), valueOf(100), "x");
		y = new IntVariable(m, true, 8, valueOf(-100), valueOf(100), "y");
		// The expected pairs are the eight factorizations of -15 within -15..15, from (-15, 1) to
		// (15, -1).
		x.mul(y).eq(IntVariable.create(m, true, 16, valueOf(-15)));
		expected.clear();
		for (long a = -15; a <= 15; a++)
			if (a != 0 && 15 % a == 0)
				expected.add(Arrays.asList(valueOf(a), valueOf(-15 / a)));
		assertEquals(expected, solutions(m, x, y));

		/* a known power leaves every base and exponent that give it, of either sign */
		for (long power : new long[] { 1, 4, -8 }) {
			m = new Model(null, null);
			x = new IntVariable(m, true, 4, valueOf(-3), valueOf(3), "x");
			y = new IntVariable(m, true, 4, valueOf(0), valueOf(3), "y");
			// Power 1 comes from every x with y = 0, from x = 1 with any y, and from x = -1 with y
			// = 2; power 4 comes from (2, 2) and (-2, 2); power -8 comes only from (-2, 3).
			x.pow(y).eq(IntVariable.create(m, true, 16, valueOf(power)));
			expected.clear();
			for (long a = -3; a <= 3; a++)
				for (int b = 0; b <= 3; b++)
					if (valueOf(a).pow(b).longValue() == power)
						expected.add(Arrays.asList(valueOf(a), valueOf(b)));
			assertEquals(expected, solutions(m, x, y), "power " + power);
		}
	}

	@Test
	void bitwiseAndShifts() {
		assertBinary(true, -5, 3, IntVariable::and, BigInteger::and);
		assertBinary(false, 1, 2, IntVariable::or, BigInteger::or);
		assertBinary(true, -2, 1, IntVariable::or, BigInteger::or);
		// Both operands negative: -2 | -1 = -1.
		assertBinary(true, -2, -1, IntVariable::or, BigInteger::or);
		assertBinary(true, -5, 3, IntVariable::xor, BigInteger::xor);
		assertUnary(true, 4, -5, 3, IntVariable::not, BigInteger::not);
		// Unsigned not flips the four bits, which is xor with 15: 3 gives 12.
		assertUnary(false, 4, 3, 12, IntVariable::not, a -> a.xor(valueOf(15)));
		// lnot gives 1 only for 0.
		assertUnary(false, 4, 0, 3, IntVariable::lnot, a -> a.signum() == 0 ? ONE : ZERO);
		/* a shift left wraps to the result's width */
		assertBinary(false, 1, 6, IntVariable::sl, (a, b) -> a.shiftLeft(b.intValue()).and(valueOf(15)));
		// The expected value keeps the low four bits and sign-extends them: the extra shift by 4
		// puts bit 3 in the byte's sign bit and the arithmetic shift right brings it back, so 3 <<
		// 1 stays 6 while 3 << 2 = 12 becomes -4.
		assertBinary(true, 0, 3, IntVariable::sl, (a, b) -> valueOf((byte) (a.intValue() << b.intValue() << 4) >> 4));
		/* a known result of a signed and, or of a signed shift left that can wrap, leaves every pair that gives it */
		for (boolean shift : new boolean[] { false, true }) {
			Model m = new Model(null, null);
			IntVariable x = new IntVariable(m, true, 4, valueOf(-8), valueOf(7), "x");
			// The shift amount y stays in 0..3, while for and both operands span the full signed
			// 4-bit range -8..7.
			IntVariable y = new IntVariable(m, true, 4, valueOf(shift ? 0 : -8), valueOf(shift ? 3 : 7), "y");
			(shift ? x.sl(y) : x.and(y)).eq(IntVariable.create(m, true, 4, valueOf(-4)));
			Set<List<BigInteger>> expected = new HashSet<>();
			// -4 is 1100 in four bits; and gives it from pairs such as (-4, -1), and the wrapping
			// shift from pairs such as (3, 2), since 12 wraps to -4.
			for (long a = -8; a <= 7; a++)
				for (long b = shift ? 0 : -8; b <= (shift ? 3 : 7); b++)
					if ((shift ? (byte) (a << b << 4) >> 4 : a & b) == -4)
						expected.add(Arrays.asList(valueOf(a), valueOf(b)));
			assertEquals(expected, solutions(m, x, y), shift ? "sl" : "and");
		}
		assertBinary(false, 1, 6, IntVariable::sr, (a, b) -> a.shiftRight(b.intValue()));
		// select gives bit b of a: a = 2, b = 1 gives 1.
		assertBinary(false, 0, 3, IntVariable::select, (a, b) -> a.testBit(b.intValue()) ? ONE : ZERO);
		// The expected value takes two bits starting at bit 1: 13 is 1101, giving 10, which is 2.
		assertUnary(false, 4, 0, 15, x -> x.range(2, 1), a -> a.shiftRight(1).and(valueOf(3)));
		assertUnary(false, 4, 2, 11, x -> x.urev(4), a -> BitVectorPropagators.reverseBits(a, 4));
		/* two windows over the same variable are two results */
		assertUnary(false, 8, 2, 11, x -> x.urev(4).add(x.urev(8)),
				a -> BitVectorPropagators.reverseBits(a, 4).add(BitVectorPropagators.reverseBits(a, 8)));
		/* a known bit of a known value leaves the positions that hold it, above the bit length too */
		for (long[] sourceAndBit : new long[][] { { 4, 0 }, { -4, 1 } }) {
			Model m = new Model(null, null);
			// Index 1..9 goes past the 8-bit width. BigInteger.testBit repeats the sign bit above
			// the length, so for source -4 and bit 1 every index from 2 to 9 is expected, and for
			// source 4 and bit 0 every index except 2.
			IntVariable index = new IntVariable(m, false, 4, valueOf(1), valueOf(9), "index");
			IntVariable.create(m, true, 8, valueOf(sourceAndBit[0])).select(index)
					.eq(IntVariable.create(m, false, 1, valueOf(sourceAndBit[1])));
			Set<List<BigInteger>> expected = new HashSet<>();
			for (int i = 1; i <= 9; i++)
				if (valueOf(sourceAndBit[0]).testBit(i) == (sourceAndBit[1] == 1))
					expected.add(Arrays.asList(valueOf(i)));
			assertEquals(expected, solutions(m, index), Arrays.toString(sourceAndBit));
		}

		Model m = new Model(null, null);
		IntVariable c = m.boolVar("c");
		IntVariable a = new IntVariable(m, true, 4, valueOf(-2), valueOf(1), "a");
		IntVariable b = new IntVariable(m, true, 4, valueOf(1), valueOf(3), "b");
		// The result takes a when c is 1 and b when c is 0.
		IntVariable r = c.mux(a, b);
		Set<List<BigInteger>> expected = new HashSet<>();
		for (long cv = 0; cv <= 1; cv++)
			for (long av = -2; av <= 1; av++)
				for (long bv = 1; bv <= 3; bv++)
					expected.add(Arrays.asList(valueOf(cv), valueOf(av), valueOf(bv), valueOf(cv == 1 ? av : bv)));
		assertEquals(expected, solutions(m, c, a, b, r));
	}

	@Test
	void reductions() {
		// uand gives 1 only when every bit is set: 255 unsigned, -1 signed.
		assertUnary(false, 8, 0, 255, IntVariable::uand, a -> a.equals(valueOf(255)) ? ONE : ZERO);
		assertUnary(true, 4, -3, 2, IntVariable::uand, a -> a.equals(valueOf(-1)) ? ONE : ZERO);
		assertUnary(false, 4, 0, 15, IntVariable::uor, a -> a.signum() != 0 ? ONE : ZERO);
		assertUnary(true, 4, -8, 7, IntVariable::uor, a -> a.signum() != 0 ? ONE : ZERO);
		assertUnary(false, 4, 0, 15, IntVariable::uxor, a -> valueOf(a.bitCount() & 1));
		// Signed parity counts the four two's-complement bits: -1 & 15 = 15 has four set bits,
		// giving 0.
		assertUnary(true, 4, -8, 7, IntVariable::uxor, a -> valueOf(a.and(valueOf(15)).bitCount() & 1));
	}

	@Test
	void relationsPostedAndReified() {
		assertRelation(IntVariable::eq, BigInteger::equals);
		assertRelation(IntVariable::ne, (a, b) -> !a.equals(b));
		assertRelation(IntVariable::lt, (a, b) -> a.compareTo(b) < 0);
		assertRelation(IntVariable::le, (a, b) -> a.compareTo(b) <= 0);
		assertRelation(IntVariable::gt, (a, b) -> a.compareTo(b) > 0);
		assertRelation(IntVariable::ge, (a, b) -> a.compareTo(b) >= 0);
	}

	@Test
	void everySeedGivesEachSolutionOnce() {
		/* the search narrows x and y to bit domains and removes their values one by one */
		for (long seed = 0; seed < 50; seed++) {
			Model m = new Model(null, null);
			IntVariable x = new IntVariable(m, false, Integer.MAX_VALUE, ZERO, valueOf(7), "x");
			IntVariable y = new IntVariable(m, false, Integer.MAX_VALUE, ZERO, valueOf(7), "y");
			// x & y = 1 needs bit 0 in both and no other common bit. Over 0..7, bits 1 and 2 each
			// allow three choices (in neither, in x only, in y only), so 3 * 3 = 9 pairs.
			x.and(y).eq(IntVariable.create(m, false, Integer.MAX_VALUE, ONE));
			// Each seed changes the choices of the search, and every one must still give all 9
			// pairs once each, which solutions checks.
			m.getSolver().getOptions().setSeed(seed);
			assertEquals(9, solutions(m, x, y).size(), "seed " + seed);
		}
	}
}
