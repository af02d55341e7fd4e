/*
 * Checks how callers steer, end and inspect a search on small models made with the var and
 * constant helpers of ModelConstraintsTest. The visitor given to accept returns whether the search
 * goes on, and findFirst stops at the first solution. Results are read from the variables inside
 * the visitor or after findFirst, or through solver queries such as the contradiction, the error
 * message and the narrowed domains. pickingOrder turns the effect of search hints into a list of
 * variable names, so that two sets of hints can be compared by equality.
 */
package ro.evvono.dvt.csp.solver;

import static java.math.BigInteger.valueOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ro.evvono.dvt.csp.solver.ModelConstraintsTest.constant;
import static ro.evvono.dvt.csp.solver.ModelConstraintsTest.var;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import ro.evvono.dvt.csp.constraints.AbstractConstraint;
import ro.evvono.dvt.csp.variables.IntVariable;

/**
 * The controls of the search that the solver offers its callers.
 */
class SolverControlTest {

	@Test
	void visitorStopsTheSearchAndFindFirst() {
		Model m = new Model(null, null);
		IntVariable x = var(m, "x", 0, 9);
		IntVariable y = var(m, "y", 0, 9);
		x.add(y).eq(constant(m, 9));
		int[] visits = new int[1];
		// The visitor returns true for the first two solutions and false on the third, so the
		// search stops after exactly three visits.
		m.getSolver().accept(s -> ++visits[0] < 3);
		m.getSolver().solve();
		assertEquals(3, visits[0]);

		m = new Model(null, null);
		x = var(m, "x", 0, 9);
		y = var(m, "y", 0, 9);
		x.add(y).eq(constant(m, 9));
		assertTrue(m.getSolver().findFirst());
		assertEquals(valueOf(9), x.value().add(y.value()));

		m.getSolver().accept(s -> false);
		// findFirst succeeds even when the set visitor would stop at once.
		assertTrue(m.getSolver().findFirst());
	}

	@Test
	void timeoutAndInterruptEndALargeSearch() {
		long[] deadline = new long[1];
		for (boolean timeout : new boolean[] { true, false }) {
			// The first argument is a check that turns true once the deadline passes. In the
			// timeout pass the deadline is Long.MAX_VALUE, so only the 500 ms timeout can stop the
			// search; in the other pass the deadline is 500 ms ahead and no timeout is set.
			Model m = new Model(() -> System.currentTimeMillis() > deadline[0], null);
			// Two 20-bit ranges give 2^40 pairs, far too many to enumerate, so the search ends
			// only through the timeout or the check.
			var(m, "x", 0, (1L << 20) - 1);
			var(m, "y", 0, (1L << 20) - 1);
			Solver solver = m.getSolver();
			if (timeout) {
				deadline[0] = Long.MAX_VALUE;
				solver.getOptions().setTimeout(500);
			} else {
				deadline[0] = System.currentTimeMillis() + 500;
			}
			long[] count = new long[1];
			solver.accept(s -> ++count[0] > 0);
			long start = System.currentTimeMillis();
			solver.solve();
			assertTrue(System.currentTimeMillis() - start < 10000);
			// The search must end within 10 seconds, having visited some pairs but not all 2^40.
			assertTrue(count[0] > 0 && count[0] < (1L << 40));
		}
	}

	@Test
	void customValidatorAndIncrementalValue() {
		Model m = new Model(null, null);
		IntVariable x = var(m, "x", 0, 7);
		List<Model> validated = new ArrayList<>();
		m.getSolver().setCustomValidator(model -> validated.add(model));
		// The suggested 6 must be the value of x in the first solution visited, and the custom
		// validator must have been called with the model.
		m.setIncrementalValue("x", valueOf(6));
		List<BigInteger> found = new ArrayList<>();
		m.getSolver().accept(s -> found.add(x.value()));
		m.getSolver().solve();
		assertEquals(valueOf(6), found.get(0));
		assertTrue(validated.contains(m));
	}

	@Test
	void evaluateDomainsNarrows() {
		Model m = new Model(null, null);
		IntVariable x = var(m, "x", 0, 7);
		x.gt(constant(m, 4));
		// Narrowing without a search: x > 4 leaves 5..7.
		assertTrue(m.getSolver().evaluateDomains());
		assertEquals(valueOf(5), x.getDomain().getLowerBound());
		assertEquals(valueOf(7), x.getDomain().getUpperBound());
	}

	@Test
	void contradictionNamesItsConstraints() {
		Model m = new Model(null, null);
		IntVariable x = var(m, "x", 0, 7);
		IntVariable y = var(m, "y", 0, 7);
		AbstractConstraint less = x.lt(y);
		AbstractConstraint greater = y.lt(x);
		Solver solver = m.getSolver();
		// x < y and y < x contradict, so there is no solution, and both constraints must be among
		// those reported.
		assertFalse(solver.findFirst());
		Set<AbstractConstraint> named = new HashSet<>(solver.getContradiction(null));
		assertTrue(named.contains(less) && named.contains(greater), named.toString());

		/* each constraint is disabled in turn, and a disabled one is left out of the later searches */
		named = new HashSet<>(solver.getContradictionNew(null));
		assertTrue(named.contains(less) && named.contains(greater), named.toString());
	}

	@Test
	void iterationLimitRestartsAndNamesTheVariables() {
		Model m = new Model(null, null);
		IntVariable x = var(m, "x", 0, 1000);
		IntVariable y = var(m, "y", 0, 1000);
		x.add(y).eq(constant(m, 1000));
		x.lt(y);
		int[] restarts = new int[1];
		Solver solver = m.getSolver();
		solver.setRestartListener(model -> restarts[0]++);
		// A limit of 3 iterations is far below what this 0..1000 search needs, so the solver must
		// restart at least once; its error message then names x and y as the domains to narrow.
		solver.getOptions().setMaxIterationLimit(3);
		solver.accept(s -> true);
		solver.solve();
		assertTrue(restarts[0] > 0);
		assertEquals("Faster evaluation if narrowing 'x', 'y' variable domains", solver.getErrorMessage());
	}

	@Test
	void searchOrderSeedAndModelState() {
		// solveBefore(p, q) together with deferring r must give the picking order p, q, r.
		assertEquals(Arrays.asList("p", "q", "r"), pickingOrder(m -> {
			m.solveBefore("p", "q");
			m.deferEvaluation(m.getVariable("r"));
		}));

		BigInteger[] first = new BigInteger[2];
		for (int i = 0; i < 2; i++) {
			Model m = new Model(null, null);
			IntVariable x = var(m, "x", 0, 1000000);
			// The same seed 77 in two fresh models must give the same first x out of 0..1000000.
			m.getSolver().getOptions().setSeed(77);
			m.getSolver().findFirst();
			first[i] = x.value();
		}
		assertEquals(first[0], first[1]);

		Model m = new Model(null, null);
		IntVariable x = var(m, "x", 0, 3);
		Model.ModelState saved = m.saveModelState();
		x.eq(constant(m, 2));
		// The x = 2 added after the save is gone once the state is restored, so all four values of
		// x are solutions.
		m.restoreModelState(saved);
		Set<BigInteger> values = new HashSet<>();
		m.getSolver().accept(s -> values.add(x.value()));
		m.getSolver().solve();
		assertEquals(4, values.size());

		/* a hint added after the save is gone once the state is restored */
		assertEquals(pickingOrder(model -> model.solveBefore("q", "r")), pickingOrder(model -> {
			model.solveBefore("q", "r");
			Model.ModelState hinted = model.saveModelState();
			model.solveBefore("p", "r");
			// The p-before-r hint added after the save must leave no trace, so both runs must pick
			// in the same order.
			model.restoreModelState(hinted);
		}));
	}

	/** The order in which p, q, r in 0..3 get their values, after the given hints. */
	private static List<String> pickingOrder(Consumer<Model> hints) {
		Model m = new Model(null, null);
		List<String> picked = new ArrayList<>();
		for (String name : new String[] { "p", "q", "r" })
			var(m, name, 0, 3).setRandomCandidateDelegate((domain, strategy, random, tracker) -> {
				picked.add(name);
				return domain.getLowerBound();
			});
		hints.accept(m);
		assertTrue(m.getSolver().findFirst());
		return picked;
	}
}
