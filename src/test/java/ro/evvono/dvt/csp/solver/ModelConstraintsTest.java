/*
 * Builds small models through Model and its variables, lets the solver enumerate every solution,
 * and compares the result with sets built by plain loops over the same ranges. solutions collects
 * one value list per solution, in the order the variables are given, and fails if a list comes
 * twice, so every test that uses it also checks that no solution is repeated. values collects the
 * values of one variable only. var and constant are the shared builders of ranged and fixed
 * variables, also used by the solver and operator tests. Each case starts from a fresh Model.
 */
package ro.evvono.dvt.csp.solver;

import static java.math.BigInteger.valueOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import ro.evvono.dvt.csp.constraints.AbstractConstraint;
import ro.evvono.dvt.csp.solver.string.IStringMapping;
import ro.evvono.dvt.csp.variables.CompoundVariable;
import ro.evvono.dvt.csp.variables.IntDomain;
import ro.evvono.dvt.csp.variables.IntVariable;
import ro.evvono.dvt.csp.variables.SoftVariable;
import ro.evvono.dvt.csp.variables.StrVariable;
import ro.evvono.dvt.csp.variables.Variable;

/**
 * Enumerates small models of the model's constraints and compares them with plain counting.
 */
public class ModelConstraintsTest {

	/** Every solution of the model, each of which must be given once. */
	public static Set<List<BigInteger>> solutions(Model m, IntVariable... vars) {
		Set<List<BigInteger>> found = new HashSet<>();
		Solver solver = m.getSolver();
		// The visitor runs once per solution and returns true so that the search goes on to the
		// next one; a repeated value list fails the test at once.
		solver.accept(s -> {
			List<BigInteger> values = new ArrayList<>();
			for (IntVariable v : vars)
				values.add(v.value());
			assertTrue(found.add(values), "given twice: " + values);
			return true;
		});
		solver.solve();
		return found;
	}

	/** The values that a variable takes over all the solutions. */
	static Set<BigInteger> values(Model m, IntVariable var) {
		Set<BigInteger> found = new TreeSet<>();
		Solver solver = m.getSolver();
		// add returns false for a value already seen, and the || true keeps the visitor from
		// stopping the search then; the TreeSet keeps the values sorted.
		solver.accept(s -> found.add(var.value()) || true);
		solver.solve();
		return found;
	}

	static Set<BigInteger> setOf(long... values) {
		Set<BigInteger> set = new TreeSet<>();
		for (long v : values)
			set.add(valueOf(v));
		return set;
	}

	static IntVariable var(Model m, String name, long lo, long hi) {
		return m.intVar(name, false, 48, valueOf(lo), valueOf(hi));
	}

	static IntVariable constant(Model m, long value) {
		// A null name and a single value give a constant operand.
		return m.intVar(null, false, 48, valueOf(value));
	}

	@Test
	void ifThenWithAndWithoutElse() {
		Model m = new Model(null, null);
		IntVariable x = var(m, "x", 0, 7);
		IntVariable y = var(m, "y", 0, 7);
		// ifThen with no else: for x below 3, y must be 5; for other x, y is free.
		m.ifThen(x.lt(constant(m, 3)), y.eq(constant(m, 5)));
		Set<List<BigInteger>> expected = new HashSet<>();
		for (long a = 0; a <= 7; a++)
			for (long b = 0; b <= 7; b++)
				if (a >= 3 || b == 5)
					expected.add(Arrays.asList(valueOf(a), valueOf(b)));
		// Three values of x with y = 5, plus five values of x with any of eight values of y, give
		// 3 + 40 = 43 pairs.
		assertEquals(43, expected.size());
		assertEquals(expected, solutions(m, x, y));

		m = new Model(null, null);
		x = var(m, "x", 0, 7);
		y = var(m, "y", 0, 7);
		// With an else each x fixes y: 5 for x in 0..2 and 1 for x in 3..7, so eight pairs.
		m.ifThenElse(x.lt(constant(m, 3)), y.eq(constant(m, 5)), y.eq(constant(m, 1)));
		expected.clear();
		for (long a = 0; a <= 7; a++)
			expected.add(Arrays.asList(valueOf(a), valueOf(a < 3 ? 5 : 1)));
		assertEquals(expected, solutions(m, x, y));
	}

	@Test
	void inUniqAndClaim() {
		Model m = new Model(null, null);
		IntVariable x = var(m, "x", 0, 15);
		IntVariable v = var(m, "v", 6, 8);
		// x must equal one of the listed operands; v adds its whole range 6..8, so x takes 3, 6,
		// 7, 8 or 11.
		x.in(constant(m, 3), v, constant(m, 11));
		assertEquals(setOf(3, 6, 7, 8, 11), values(m, x));

		m = new Model(null, null);
		IntVariable[] all = { var(m, "a", 0, 3), var(m, "b", 0, 3), var(m, "c", 0, 3) };
		// uniq forces three different values: 4 * 3 * 2 = 24 ordered triples from 0..3, each
		// holding three distinct values.
		m.uniq(all);
		Set<List<BigInteger>> found = solutions(m, all);
		assertEquals(24, found.size());
		for (List<BigInteger> s : found)
			assertEquals(3, new HashSet<>(s).size());

		m = new Model(null, null);
		// The domain is 0..3 plus the subdomain 10..11.
		IntDomain regions = new IntDomain(valueOf(0), valueOf(3));
		regions.addSubdomain(valueOf(10), valueOf(11));
		IntVariable region = m.intVar("region", false, 8, regions);
		region.disable();
		IntVariable start = region.claim(constant(m, 2), constant(m, 1));
		// The expected starts are exactly the s for which s and s + 1 both lie in one subdomain:
		// 0, 1 and 2 in 0..3, and 10 in 10..11.
		assertEquals(setOf(0, 1, 2, 10), values(m, start));
	}

	@Test
	void distPicksOneConstraintByWeight() {
		Model m = new Model(null, null);
		IntVariable x = var(m, "x", 0, 7);
		// The three equalities are unposted so that only dist decides which one applies.
		AbstractConstraint[] choices = { x.eq(constant(m, 1)), x.eq(constant(m, 2)), x.eq(constant(m, 3)) };
		for (AbstractConstraint c : choices)
			c.unpost();
		// With weights 1, 0, 1 the middle choice is never taken, so x ends up 1 or 3, never 2.
		m.dist(choices, new BigInteger[] { valueOf(1), valueOf(0), valueOf(1) });
		assertEquals(setOf(1, 3), values(m, x));
	}

	@Test
	void softIsKeptUnlessContradicted() {
		Model m = new Model(null, null);
		IntVariable x = var(m, "x", 0, 7);
		x.lt(constant(m, 3));
		// reify turns x = 5 into a variable, and equating that with a SoftVariable makes the
		// constraint soft.
		AbstractConstraint soft = x.eq(constant(m, 5)).reify().eq(new SoftVariable(m));
		assertEquals(setOf(0, 1, 2), values(m, x));
		// x < 3 rules out x = 5, so the soft constraint is dropped instead of making the model
		// unsatisfiable, and it is the only one reported as ignored.
		assertEquals(Arrays.asList(soft), m.getSolver().getIgnoredSoftConstraints(new HashSet<>(m.getConstraints())));

		m = new Model(null, null);
		IntVariable y = var(m, "y", 0, 7);
		y.lt(constant(m, 6));
		y.eq(constant(m, 5)).reify().eq(new SoftVariable(m));
		// Here y < 6 allows 5, so the soft constraint is kept and the first solution has y = 5.
		assertTrue(m.getSolver().findFirst());
		assertEquals(valueOf(5), y.value());
	}

	@Test
	void defaultValueAndCall() {
		Model m = new Model(null, null);
		IntVariable x = var(m, "x", 0, 7);
		// Nothing else constrains x, so the first solution takes the default 4.
		x.dflt(constant(m, 4));
		assertTrue(m.getSolver().findFirst());
		assertEquals(valueOf(4), x.value());

		m = new Model(null, null);
		IntVariable a = var(m, "a", 0, 7);
		IntVariable sq = var(m, "sq", 0, 63);
		// The lambda needs an effectively final copy, because m is reassigned.
		Model model = m;
		// sq is bound to the result of the given function on a's value, here an 8-bit constant of
		// a squared; 7 * 7 = 49 fits sq's range 0..63, so each a gives one pair.
		sq.call("square", vars -> model.intVar(null, false, 8, vars[0].value().multiply(vars[0].value())), a);
		Set<List<BigInteger>> expected = new HashSet<>();
		for (long v = 0; v <= 7; v++)
			expected.add(Arrays.asList(valueOf(v), valueOf(v * v)));
		assertEquals(expected, solutions(m, a, sq));
	}

	@Test
	void stringVariablesUseTheCallersMapping() {
		List<String> names = Arrays.asList("red", "green", "blue");
		// The mapping numbers each string by its position in names and maps a number back by
		// index.
		IStringMapping mapping = new IStringMapping() {
			public BigInteger strValueAsInt(String value) {
				return valueOf(names.indexOf(value));
			}

			public BigInteger[] strValueAsInt(String[] values) {
				BigInteger[] r = new BigInteger[values.length];
				for (int i = 0; i < values.length; i++)
					r[i] = strValueAsInt(values[i]);
				return r;
			}

			public String intValueAsStr(BigInteger value) {
				return names.get(value.intValue());
			}

			public int size() {
				return names.size();
			}
		};
		Model m = new Model(null, mapping);
		StrVariable s = m.strVar("s", new String[] { "red", "blue" });
		StrVariable t = m.strVar("t", "blue");
		s.ne(t);
		List<String> found = new ArrayList<>();
		// s is red or blue and t is blue, so s != t leaves red as the only solution; add returns
		// true, so the search continues.
		m.getSolver().accept(solver -> found.add(s.getValue()));
		m.getSolver().solve();
		assertEquals(Arrays.asList("red"), found);
	}

	@Test
	void compoundEqualsAndNotEquals() {
		// With one field each, eq reduces to x == y, giving 4 of the 16 pairs, and ne to x != y,
		// giving the other 12.
		for (boolean equal : new boolean[] { true, false }) {
			Model m = new Model(null, null);
			IntVariable x = var(m, "x", 0, 3);
			IntVariable y = var(m, "y", 0, 3);
			LinkedHashMap<String, Variable> first = new LinkedHashMap<>();
			first.put("f", x);
			LinkedHashMap<String, Variable> second = new LinkedHashMap<>();
			second.put("f", y);
			CompoundVariable a = new CompoundVariable(m, first, "a", false);
			CompoundVariable b = new CompoundVariable(m, second, "b", false);
			if (equal)
				a.eq(b);
			else
				a.ne(b);
			Set<List<BigInteger>> found = solutions(m, x, y);
			assertEquals(equal ? 4 : 12, found.size());
			for (List<BigInteger> s : found)
				assertEquals(equal, s.get(0).equals(s.get(1)));
		}

		/* reified over a shared field and two others: one field alone decides nothing */
		for (boolean equal : new boolean[] { true, false }) {
			Model m = new Model(null, null);
			IntVariable[] v = { var(m, "s", 0, 1), var(m, "a", 0, 1), var(m, "b", 0, 1), var(m, "c", 0, 1),
					var(m, "d", 0, 1) };
			LinkedHashMap<String, Variable> first = new LinkedHashMap<>();
			first.put("s", v[0]);
			first.put("f", v[1]);
			first.put("g", v[2]);
			LinkedHashMap<String, Variable> second = new LinkedHashMap<>();
			second.put("s", v[0]);
			second.put("f", v[3]);
			second.put("g", v[4]);
			CompoundVariable a = new CompoundVariable(m, first, "a", false);
			CompoundVariable b = new CompoundVariable(m, second, "b", false);
			// r is 1 when the relation holds. Field s is the same variable on both sides, so only
			// f and g decide it: all 32 assignments stay, with r set by whether v[1] = v[3] and
			// v[2] = v[4].
			IntVariable r = (equal ? a.eq(b) : a.ne(b)).reify();
			Set<List<BigInteger>> expected = new HashSet<>();
			for (int bits = 0; bits < 32; bits++) {
				List<BigInteger> s = new ArrayList<>();
				// Bit i of the counter is the value of v[i], so the loop covers all 2^5
				// assignments.
				for (int i = 0; i < 5; i++)
					s.add(valueOf(bits >> i & 1));
				boolean same = s.get(1).equals(s.get(3)) && s.get(2).equals(s.get(4));
				s.add(valueOf(same == equal ? 1 : 0));
				expected.add(s);
			}
			assertEquals(expected, solutions(m, v[0], v[1], v[2], v[3], v[4], r));
		}
	}

	@Test
	void variablesOverTheCallersDomains() {
		Model m = new Model(null, null);
		// Built with 1 above 0, then 3 and 5 appended; the variable over it must take exactly 3
		// and 5.
		IntDomain values = new IntDomain(valueOf(1), valueOf(0));
		values.append(valueOf(3));
		values.append(valueOf(5));
		// The test expects that appending 4 to a domain built from values leaves values without 4.
		new IntDomain(values).append(valueOf(4));
		assertEquals(setOf(3, 5), values(m, m.intVar("v", false, 8, values)));
		// NULL_DOMAIN intersected with 0..9 must give an empty domain.
		assertTrue(IntDomain.NULL_DOMAIN.intersect(valueOf(0), valueOf(9)).isEmpty());
	}
}
