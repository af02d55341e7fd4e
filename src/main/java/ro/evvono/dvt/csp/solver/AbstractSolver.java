package ro.evvono.dvt.csp.solver;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import ro.evvono.dvt.csp.constraints.AbstractConstraint;
import ro.evvono.dvt.csp.constraints.ReifiedConstraint;
import ro.evvono.dvt.csp.solution.SolutionVisitor;
import ro.evvono.dvt.csp.solver.Model.ConstraintIndex;
import ro.evvono.dvt.csp.solver.Model.IForeachExpander;
import ro.evvono.dvt.csp.variables.IDomain;
import ro.evvono.dvt.csp.variables.SearchStateTracker;
import ro.evvono.dvt.csp.variables.SearchStateTracker.PendingDomainRemoval;
import ro.evvono.dvt.csp.variables.SoftVariable;
import ro.evvono.dvt.csp.variables.Variable;

/**
 * Implementation of the solver used to instantiate all variables.
 *
 */
public abstract class AbstractSolver {

	/**
	 * The problem model
	 */
	protected Model model;

	/**
	 * The name of the solver.
	 */
	protected String name;

	/**
	 * The time when solving was started
	 */
	protected long startTime;

	/**
	 * Random generator instance, created lazily from the seed.
	 */
	protected Random random;

	/**
	 * The store manager.
	 */
	protected SearchStateTracker store;

	/**
	 * Every time a complete solution is found this object is called to inspect
	 * it.
	 */
	protected SolutionVisitor solutionVisitor;

	/**
	 * The external validator provided by user.
	 */
	protected IExternValidator validator;

	/**
	 * The iteration count for each variable.
	 */
	protected Map<Variable, Integer> iterationCounts;

	/**
	 * Used for failed constraints
	 */
	protected Map<AbstractConstraint, Integer> constraintCounts;

	private Options options;

	/**
	 * Counter used to check the interrupt conditions periodically.
	 */
	private int interruptCheckCount;

	private boolean interrupted;

	/**
	 * Used to interrupt the solve process.
	 */
	private BooleanSupplier interruptSupplier;

	/**
	 * Used to distinguish direct contradiction failure from indirect ones
	 * (variable iterations).
	 */
	private boolean contradictionFlag;

	protected AbstractSolver(Model model, Options options, BooleanSupplier interruptSupplier) {
		this.model = model;
		// A null options argument falls back to the defaults.
		this.options = options == null ? new Options() : options;
		this.interruptSupplier = interruptSupplier;
		store = new SearchStateTracker(this);
		// Insertion order is kept, so getMaxIterationVariable breaks ties in favour of the
		// variable counted first.
		iterationCounts = new LinkedHashMap<Variable, Integer>();
		// Keyed by identity, so distinct constraint objects are counted separately even when they
		// are equal.
		constraintCounts = new IdentityHashMap<AbstractConstraint, Integer>();
	}

	protected AbstractSolver(Model model, BooleanSupplier interruptSupplier) {
		this(model, null, interruptSupplier);
	}

	public void setCustomValidator(IExternValidator validator) {
		this.validator = validator;
	}

	@Override
	public String toString() {
		return name;
	}

	public final Options getOptions() {
		return options;
	}

	private final long seed() {
		return options.getSeed();
	}

	public final int getMaxIterationLimit() {
		return options.getMaxIterationLimit();
	}

	public final int iterationLimitExcededVariable(Variable v) {
		// Anonymous variables are never counted and always report -1. Other variables report their
		// count, starting at 1.
		if (v.isAnonymous())
			return -1;
		Integer count = iterationCounts.get(v);
		count = count == null ? 1 : count + 1;
		iterationCounts.put(v, count);
		return count;
	}

	/**
	 * Collect contradictory constraint, both by the invalid propagation or
	 * iteration count.
	 *
	 * @param c
	 *            the constraint
	 * @param d
	 *            direct failure?
	 */
	public final void addContradictionCandidate(AbstractConstraint c, boolean d) {
		Integer count = constraintCounts.get(c);
		count = count == null ? 1 : count + 1;
		constraintCounts.put(c, count);
		// The flag reflects only the most recent call.
		contradictionFlag = d;
	}

	/**
	 * After an contradiction is found, the variables involved are given a
	 * higher score than their siblings.
	 */
	public final void updateVariablesScore(AbstractConstraint c, Variable cause) {
		if( cause != null ) {
			// If the cause is also a variable of c, it is incremented twice.
			cause.contradictionScore++;
		}
		for (Variable v : c.getAllVariables())
			if (!v.isAnonymous())
				v.contradictionScore++;
	}

	/**
	 * Decay the contradiction scores of all variables.
	 */
	public final void decay(Variable recent) {
		for (Variable v : model.getVariables())
			v.contradictionScore = v.contradictionScore / 2;
	}

	/**
	 * Return an instance of Random used to generate values.
	 */
	public final Random getRandom() {
		if (random == null)
			random = new Random(seed());
		return random;
	}

	private final boolean checkInterruptSupplier() {
		if( interruptSupplier == null ) {
			return false;
		}
		return interruptSupplier.getAsBoolean();
	}
	
	/**
	 * Return true if the interrupt flag is set.
	 */
	public final boolean isInterrupted() {
		// The supplier is polled on every 1000th call and the timeout on every 100th. The counter
		// starts at 0, so the first call checks both. The supplier result overwrites the flag, and
		// the timeout check on the same call can set it again.
		if (interruptCheckCount % 1000 == 0)
			interrupted = checkInterruptSupplier();
		if (interruptCheckCount % 100 == 0) {
			long timeout = getOptions().getTimeout();
			// A timeout of zero or less disables this check; the default is -1.
			if (timeout > 0 && startTime + timeout < System.currentTimeMillis())
				interrupted = true;
		}
		interruptCheckCount++;
		return interrupted;
	}

	private IRestartListener restartListener;

	public void setRestartListener(IRestartListener listener) {
		this.restartListener = listener;
	}

	public final String getErrorMessage() {
		if (iterationCounts.isEmpty())
			return null;

		List<Entry<Variable, Integer>> countList = new ArrayList<Map.Entry<Variable, Integer>>(iterationCounts.entrySet());
		Collections.sort(countList, Map.Entry.<Variable, Integer> comparingByValue());

		StringBuilder sb = new StringBuilder("Faster evaluation if narrowing '");
		boolean empty = true;
		int count = 0;
		for (int i = countList.size() - 1; i >= 0; i--) {
			// Only variables whose count reaches half the limit are listed, from most to fewest
			// iterations. With the default limit of 37199, the threshold is 18599.
			if (countList.get(i).getValue() >= getMaxIterationLimit() / 2) {
				String name = countList.get(i).getKey().getName();
				if (!empty)
					sb.append("', '");
				sb.append(name);
				empty = false;
				count++;
			}
		}

		if (empty)
			return null;
		sb.append("' variable domain");
		if (count > 1)
			sb.append("s");
		return sb.toString();
	}

	/**
	 * Identify those constraint(s) that may prevent the solution from being
	 * found, by disabling them one at a time.
	 */
	public final List<AbstractConstraint> getContradictionNew(Set<AbstractConstraint> softConstraints) {
		if (constraintCounts.isEmpty())
			return Collections.emptyList();

		ConstraintIndex constraintIndex = model.getVariableConstraints();

		List<AbstractConstraint> constraints;

		store.unwindDomains();

		int constrIndex = -1;
		store.clearIterations();
		iterationCounts.clear();
		constraintCounts.clear();
		constraints = model.getConstraints();

		/*
		 * Limit the iterations of each trial search.
		 */
		int iterationLimit = getMaxIterationLimit();
		// Each trial search is capped at 100 iterations so that each constraint test stays short.
		// The caller's limit is restored after the loop.
		this.getOptions().setMaxIterationLimit(100);
		while (!isInterrupted()) {

			store.unwindDomains();
			store.clearIterations();
			iterationCounts.clear();
			constraintCounts.clear();

			constrIndex++;
			if (constraints.size() <= constrIndex)
				break;

			AbstractConstraint ci = constraints.get(constrIndex);
			if (ci.isDisabled())
				continue;

			// Each enabled constraint is disabled in turn. If the problem then becomes solvable,
			// the constraint is needed for the contradiction and is re-enabled. Otherwise it stays
			// disabled on the model after return. If an interrupt stops the loop early, the
			// untested constraints remain enabled and end up in the result.
			ci.disable();
			// findFirst restarts startTime, so the timeout applies to each trial rather than to
			// the whole loop.
			if (findFirst()) {
				ci.enable();
			}
		}
		this.getOptions().setMaxIterationLimit(iterationLimit);

		Set<AbstractConstraint> pass1Set = Collections.newSetFromMap(new IdentityHashMap<AbstractConstraint, Boolean>());
		for (AbstractConstraint ci : constraints) {
			if (ci.isDisabled())
				continue;
			pass1Set.add(ci);
			addArrayDependents(ci, pass1Set);
		}

		List<AbstractConstraint> pass1List = new ArrayList<AbstractConstraint>(pass1Set);
		// The loop iterates over a copy, because pass1Set is extended inside it.
		for (AbstractConstraint ci : pass1List) {
			Set<AbstractConstraint> log = Collections.newSetFromMap(new IdentityHashMap<AbstractConstraint, Boolean>());
			ci = resolveContradictionCandidate(constraintIndex, softConstraints, ci, log);
			pass1Set.add(ci);
		}

		pass1List = new ArrayList<AbstractConstraint>(pass1Set);
		// This result is sorted by descending sorter index, whereas getContradiction sorts in
		// ascending order.
		Collections.sort(pass1List, (c1, c2) -> {
			return c2.getSorterIndex() - c1.getSorterIndex();
		});

		return pass1List;
	}

	public final List<AbstractConstraint> getContradiction(Set<AbstractConstraint> softConstraints) {
		if (constraintCounts.isEmpty())
			return Collections.emptyList();

		ConstraintIndex constraintIndex = model.getVariableConstraints();

		Set<AbstractConstraint> topCandidates = null;
		if (contradictionFlag) {
			/*
			 * If there is overt contradiction, then those constraints involved
			 * will be added to the list of candidates.
			 */
			topCandidates = constraintCounts.keySet();
		} else {
			/*
			 * Select the most frequent failed constraint as a top candidate.
			 */
			AbstractConstraint ci = mostFrequentConstraint();
			topCandidates = Collections.newSetFromMap(new IdentityHashMap<AbstractConstraint, Boolean>());
			topCandidates.add(ci);

			Set<Variable> varSet = Collections.newSetFromMap(new IdentityHashMap<Variable, Boolean>());
			collectConnected(constraintIndex, varSet, ci, topCandidates);
		}

		/*
		 * And all the constraints connected with the top, indirect candidates.
		 */
		List<AbstractConstraint> constraints = new ArrayList<AbstractConstraint>(topCandidates);
		for (AbstractConstraint ci : topCandidates) {
			Set<AbstractConstraint> log = Collections.newSetFromMap(new IdentityHashMap<AbstractConstraint, Boolean>());
			ci = resolveContradictionCandidate(constraintIndex, softConstraints, ci, log);
			// List.contains uses equals, unlike the identity sets used elsewhere.
			if (!constraints.contains(ci))
				constraints.add(ci);
		}
		Collections.sort(constraints, (c1, c2) -> {
			return c1.getSorterIndex() - c2.getSorterIndex();
		});

		return constraints;
	}

	private final AbstractConstraint mostFrequentConstraint() {
		Iterator<Map.Entry<AbstractConstraint, Integer>> iterator = constraintCounts.entrySet().iterator();
		// The caller guarantees that the map is not empty. On a tie, the first entry in the map's
		// iteration order wins.
		Map.Entry<AbstractConstraint, Integer> best = iterator.next();
		while (iterator.hasNext()) {
			Map.Entry<AbstractConstraint, Integer> next = iterator.next();
			if( best.getValue() < next.getValue() ) {
				best = next;
			}
		}
		return best.getKey();
	}

	/**
	 * Will extract all soft constraints (variables) in the contradiction array
	 * and then select those whose soft variable was instantiated to zero.
	 */
	public final List<AbstractConstraint> getIgnoredSoftConstraints(Set<AbstractConstraint> array) {
		if (!model.hasSoftConstraints())
			return Collections.emptyList();

		List<AbstractConstraint> list = new ArrayList<AbstractConstraint>();
		base: for (AbstractConstraint ui : array) {
			if (ui.isDisabled())
				continue;

			Variable[] vars = ui.getAllVariables();
			if (vars == null || vars.length == 0)
				continue;

			for (Variable var : vars) {

				if (!(var instanceof SoftVariable))
					continue;

				// Any uninstantiated soft variable stops the scan of this constraint. A constraint
				// with several soft variables at zero is added once for each of them.
				if (!var.isInstantiated())
					continue base;

				if (var.value().equals(BigInteger.ZERO)) {
					list.add(ui);
				}
			}
		}

		return list;
	}

	/**
	 * Identify the most probable constraint inside a set of candidates the kick
	 * off the chain reaction that will eventually lead to the backtracking.
	 */
	private final AbstractConstraint resolveContradictionCandidate(ConstraintIndex constraintIndex, Set<AbstractConstraint> softConstraints, AbstractConstraint ui,
			Set<AbstractConstraint> visited) {
		// The visited set stops cycles between constraints that share head variables.
		if (visited.contains(ui))
			return ui;
		visited.add(ui);

		if (softConstraints == null || softConstraints.contains(ui))
			return ui;

		if (softConstraints.contains(ui))
			return ui;

		if (!(ui instanceof ReifiedConstraint) && ui.getReifConstraint() != null)
			ui = ui.getReifConstraint();

		/*
		 * Look for another constraint on the head variable.
		 */
		Variable head = ui.getVariables()[0];
		// Only the first enabled constraint on the head, other than ui, is followed, and the
		// search recurses from it.
		for (AbstractConstraint ci : constraintIndex.getConstraintsOf(head)) {
			if (ci.isDisabled())
				continue;
			if (!(ci instanceof ReifiedConstraint) && ci.getReifConstraint() != null)
				ci = ci.getReifConstraint();

			if (ci == ui)
				continue;

			return resolveContradictionCandidate(constraintIndex, softConstraints, ci, visited);
		}

		return ui;
	}

	/**
	 * In the problem that handles arrays, if an array element is involved in a
	 * contradiction, then, to be on the safe side, the constraints on the size
	 * of that array will be added to the list of candidates as well.
	 */
	private final void addArrayDependents(AbstractConstraint c, Set<AbstractConstraint> varSet) {
		for (Variable v : c.getAllVariables()) {
			String name = v.getName();
			if (!name.endsWith("]"))
				continue;

			int i = name.lastIndexOf('.');
			// Example: "list.items[2]" becomes "list", and any constraint over a variable starting
			// with "list" and ending with ".size" is added. The match is by prefix only, so
			// "listB.size" also matches. A name without a dot is kept whole.
			name = i < 0 ? name : name.substring(0, i);

			for (AbstractConstraint ci : model.getConstraints()) {
				if (varSet.contains(ci))
					continue;
				for (Variable vi : ci.getVariables()) {
					if (vi.isAnonymous())
						continue;
					if (vi.getName().endsWith(".size") && vi.getName().startsWith(name))
						varSet.add(ci);
				}
			}
		}
	}

	/**
	 * Add to the final list all upstream constraints that could have trickled
	 * down to the constraint with most iterations.
	 */
	private final void collectConnected(ConstraintIndex constraintIndex, Set<Variable> varSet, AbstractConstraint c, Set<AbstractConstraint> cSet) {

		for (Variable v : c.getAllVariables()) {
			if (v.isConstant() && v.isAnonymous())
				continue;
			if (varSet.contains(v))
				continue;

			varSet.add(v);
			for (AbstractConstraint ci : constraintIndex.getConstraintsOf(v)) {
				if (cSet.contains(ci) || ci.isDisabled())
					continue;
				cSet.add(ci);

				// Depth-first walk over shared variables. varSet ensures that each variable is
				// expanded at most once.
				collectConnected(constraintIndex, varSet, ci, cSet);
			}
		}
	}

	/**
	 * General method to request the solution.
	 */
	public final void solve() {

		/*
		 * Invoke pre-solve once, before the solution search starts.
		 */
		try {
			startTime = System.currentTimeMillis();
			internalPreSolve();
		} catch (InterruptSolverException e) {
			// An interrupt during pre-solve ends the solve before any search.
			return;
		}

		/*
		 * Keep the initial IForeachExpander(s) to restore them on retry.
		 */
		List<IForeachExpander> expandedOnce = new ArrayList<Model.IForeachExpander>(model.getForeachExpanders());

		for (int retry = 0; retry < options.getMaxSolverRetries(); retry++) {
			try {
				// Each retry is reset to this snapshot of the expanders, taken before any
				// expansion.
				model.promoteVariable(retry);
				iterationCounts.clear();

				/*
				 * After the first iteration. Use it as reset.
				 */
				if (retry > 0) {
					if (restartListener != null)
						restartListener.restart(model);
				}

				try {
					search(0, retry);
				} catch (PendingDomainRemoval e) {
				} catch (InterruptSolverException e) {
					/*
					 * Rethrow unless a solution was found and arrays remain to
					 * be expanded.
					 */
					if (!foundSolution[0] || !model.hasForeachExpanders())
						throw e;
				}

				/*
				 * If a solution was found continue to search for it while
				 * unexpanded arrays remain.
				 */
				while (foundSolution[0] && model.hasForeachExpanders()) {

					/*
					 * Field set to true when a solution is found.
					 */
					foundSolution[0] = false;

					if (isInterrupted())
						break;

					List<IForeachExpander> expanders = new ArrayList<Model.IForeachExpander>(model.getForeachExpanders());
					/*
					 * Everything was expanded so we have to reset the list.
					 */
					model.getForeachExpanders().clear();

					/*
					 * Having saved these arrays to be re-expanded, now reset
					 * all domains.
					 */

					/*
					 * First save the domains.
					 */
					Map<Variable, IDomain> newDomains = new IdentityHashMap<Variable, IDomain>();
					// Expander variables keep their solved domains through the unwind, so expand()
					// sees their instantiated values.
					for (IForeachExpander expander : expanders) {
						Variable v = expander.getVariable();
						newDomains.put(v, v.getDomain());
					}

					/*
					 * Then save the domains of the regular variables.
					 */
					Map<Variable, IDomain> regularDomains = new IdentityHashMap<Variable, IDomain>();
					for (Variable v : model.getVariables()) {
						if (v.isAnonymous())
							continue;
						/*
						 * Skip array elements.
						 */
						if (v.getName().indexOf("[") >= 0)
							continue;
						regularDomains.put(v, v.getDomain());
					}

					store.unwindDomains();
					store.clearIterations();

					iterationCounts.clear();
					constraintCounts.clear();

					/*
					 * Normal domains will be set later.
					 */
					for (Map.Entry<Variable, IDomain> entry : newDomains.entrySet()) {
						Variable v = entry.getKey();
						v.setDomain(entry.getValue());
					}

					for (IForeachExpander expander : expanders) {
						if (isInterrupted())
							break;
						Variable v = expander.getVariable();
						if (v == null || !v.isInstantiated())
							continue;
						expander.expand();
					}

					// Regular variables get their solved domains back only after the expansion.
					for (Map.Entry<Variable, IDomain> entry : regularDomains.entrySet()) {
						Variable v = entry.getKey();
						v.setDomain(entry.getValue());
					}

					model.normalize();

					/*
					 * Now continue searching but without resetting.
					 */
					store.pushDomains(model.getVariables());
					model.setAllModified(true);
					try {
						search(0, retry);
					} catch (PendingDomainRemoval e1) {
					} catch (InterruptSolverException e) {
						if (!foundSolution[0] || !model.hasForeachExpanders())
							throw e;
					}
				}

				/*
				 * Stop at end of one successful search.
				 */
				break;

			} catch (ContradictionException e) {
				/*
				 * If a retry is necessary, remove all changes made to the
				 * domain and reset all variables.
				 */
				store.unwindDomains();
				store.clearIterations();
				store.pushDomains(model.getVariables());
				model.setAllModified(true);
				/*
				 * Make sure to restore the state of IForeachExpander(s) as well.
				 */
				model.getForeachExpanders().clear();
				model.getForeachExpanders().addAll(expandedOnce);

			} catch (IterationLimitException e) {
				/*
				 * Same consequence as above.
				 */
				store.unwindDomains();
				store.clearIterations();
				store.pushDomains(model.getVariables());
				model.setAllModified(true);
				model.getForeachExpanders().clear();
				model.getForeachExpanders().addAll(expandedOnce);

			} catch (InterruptSolverException e1) {
				/*
				 * End search if interrupted.
				 */
				break;
			} finally {
				// Runs after every retry, including the one that breaks out of the loop.
				onSolveEnd();
			}
		}
	}

	/**
	 * Returns the solve time in mili-seconds.
	 */
	public final long getElapsedTime() {
		return System.currentTimeMillis() - startTime;
	}

	/**
	 * Called once at the start of each solve.
	 */
	protected void internalPreSolve() {
		store.pushDomains(model.getVariables());
	}

	public SearchStateTracker getStore() {
		return store;
	}

	/**
	 * The core solve function. Traverse the space in to find the values that
	 * satisfy all constraints.
	 *
	 * @param iteration
	 *            the starting iteration count
	 * @param attempt
	 *            the retry index
	 */
	protected abstract void search(int iteration, int attempt);

	/**
	 * Hook for freeing resources.
	 */
	protected void onSolveEnd() {
	}

	/**
	 * A one-element array, so that the visitor lambdas can set it.
	 */
	private final boolean[] foundSolution = new boolean[1];

	/**
	 * Returns true if a solution has been found.
	 */
	public final boolean findFirst() {
		foundSolution[0] = false;
		// An existing visitor is kept, so a visitor set through accept() is also called on trial
		// solutions.
		if (solutionVisitor == null)
			solutionVisitor = (s) -> {
				foundSolution[0] = true;
				return false;
			};

		solve();

		return foundSolution[0];
	}

	/**
	 * Invoke the visitor interface for each complete solution found.
	 */
	public final void accept(SolutionVisitor solutionVisitor) {
		// A null argument clears the visitor, and findFirst then installs its own.
		this.solutionVisitor = solutionVisitor == null ? null : (s) -> {
			foundSolution[0] = true;
			return solutionVisitor.visit(s);
		};
	}

	/**
	 * Reset the search context.
	 */
	public void reset() {
		store.unwindDomains();
		interrupted = false;
		iterationCounts.clear();
		constraintCounts.clear();
	}

	/**
	 * Returns the variable with most iterations for the context of its domain.
	 */
	public Variable getMaxIterationVariable() {
		Entry<Variable, Integer> max = null;
		for (Entry<Variable, Integer> entry : iterationCounts.entrySet()) {
			if (max == null) {
				max = entry;
				continue;
			}
			// A strict comparison, so ties keep the entry inserted earliest. Returns null when
			// nothing was counted.
			if (entry.getValue() > max.getValue())
				max = entry;
		}
		return max == null ? null : max.getKey();
	}

	/**
	 * Raised from within the search to signal that some propagators have
	 * detected that the problem is non-satisfiable and backtracking is not
	 * possible.
	 */
	public static class ContradictionException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		@Override
		public synchronized Throwable fillInStackTrace() {
			// No stack trace is captured, which keeps throwing cheap for control flow during
			// search.
			return null;
		}
	}

	/**
	 * Raised from within the search to signal that too many tentative
	 * reductions have been done.
	 */
	public static class IterationLimitException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		@Override
		public synchronized Throwable fillInStackTrace() {
			return null;
		}
	}

	/**
	 * Throws if the propagated or search is interrupted.
	 */
	public static class InterruptSolverException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		@Override
		public synchronized Throwable fillInStackTrace() {
			return null;
		}
	}
}
