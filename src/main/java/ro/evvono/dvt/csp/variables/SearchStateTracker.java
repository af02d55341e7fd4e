package ro.evvono.dvt.csp.variables;

import java.util.ArrayList;
import java.util.List;

import ro.evvono.dvt.csp.solver.AbstractSolver;

/**
 * Records the domain changes made during the search so that they can be undone
 * when the solver backtracks, and counts them against the iteration limit.
 */
public class SearchStateTracker {
	private final AbstractSolver solver;

	/**
	 * The changed variables and their domains before the change, oldest first.
	 */
	private final List<Variable> changedVariables = new ArrayList<Variable>();
	/**
	 * Kept in step with changedVariables: entry i is the domain that variable i had before its
	 * change, and undo removes both lists at the same index.
	 */
	private final List<IDomain> previousDomains = new ArrayList<IDomain>();

	/**
	 * The number of recorded changes at each {@link #save(List)}.
	 */
	private final List<Integer> marks = new ArrayList<Integer>();

	/**
	 * The starting domains of the variables.
	 */
	private final List<Variable> startVariables = new ArrayList<Variable>();
	private final List<IDomain> startDomains = new ArrayList<IDomain>();

	/**
	 * Counts the saveDomain calls since the last commit, reset or clearIterations.
	 */
	private int iterations;

	public SearchStateTracker(AbstractSolver solver) {
		this.solver = solver;
	}

	/**
	 * Record the current domain of the variable, before it is replaced.
	 * 
	 * @param v the variable whose domain changes
	 */
	public void saveDomain(Variable v) {
		// The change is recorded before the limit check, so a restore after the limit exception
		// still undoes it.
		changedVariables.add(v);
		previousDomains.add(v.getDomain());
		solver.iterationLimitExcededVariable(v);
		// The call that brings the count one past the limit throws: with a limit of 3, the fourth
		// change since the count was last set to 0 raises the exception.
		if (++iterations > solver.getMaxIterationLimit())
			throw new AbstractSolver.IterationLimitException();
	}

	/**
	 * Mark the current state, to be brought back by {@link #restore()}.
	 * 
	 * @param variables the variables of the model
	 */
	public void save(List<Variable> variables) {
		// Only the number of recorded changes is kept here; no domain is copied.
		marks.add(changedVariables.size());
	}

	/**
	 * Undo every change recorded since the last {@link #save(List)}, and forget that mark.
	 */
	public void restore() {
		// Each restore must follow its own save; with no mark left, remove(-1) throws
		// IndexOutOfBoundsException.
		undo(marks.remove(marks.size() - 1));
	}

	private void undo(int mark) {
		// Walks newest first, so a variable changed twice since the mark ends up with the oldest
		// domain recorded after it.
		for (int i = changedVariables.size() - 1; i >= mark; i--) {
			changedVariables.remove(i).setDomain(previousDomains.remove(i));
		}
	}

	/**
	 * Called after a solution was found: the iteration count starts again.
	 */
	public void commit() {
		iterations = 0;
	}

	/**
	 * Record the starting domains of the variables.
	 */
	public void pushDomains(List<Variable> variables) {
		startVariables.clear();
		startDomains.clear();
		for (Variable v : variables) {
			if (v instanceof CompoundVariable)
				continue; /* its fields hold the domains */
			startVariables.add(v);
			startDomains.add(v.getDomain());
		}
	}

	/**
	 * Put back the starting domains, and forget every mark and change.
	 */
	public void unwindDomains() {
		for (int i = 0; i < startVariables.size(); i++) {
			startVariables.get(i).setDomain(startDomains.get(i));
		}
		// The recorded changes refer to the search being abandoned; keeping them would let a later
		// restore put back stale domains.
		reset();
	}

	/**
	 * Forget the recorded changes and marks, keeping the current domains.
	 */
	public void reset() {
		changedVariables.clear();
		previousDomains.clear();
		marks.clear();
		iterations = 0;
	}

	/**
	 * Forget everything.
	 */
	public void clear() {
		reset();
		startVariables.clear();
		startDomains.clear();
	}

	public void clearIterations() {
		iterations = 0;
	}

	/**
	 * Raised when the domain of a search variable is exhausted.
	 */
	public static class PendingDomainRemoval extends RuntimeException {

		private static final long serialVersionUID = 1L;

		private final Variable variable;
		private final IntDomain domain;
		private boolean applied;

		public PendingDomainRemoval(Variable variable, IntDomain domain) {
			this.variable = variable;
			this.domain = domain;
		}

		public PendingDomainRemoval setApplied(boolean applied) {
			this.applied = applied;
			return this;
		}

		/**
		 * Returns the depth that must take the failure, here the catching one
		 * (chronological backtracking), or a negative value if none.
		 */
		public int locateDepth(SearchStateTracker store, int depth) {
			// A failure that is not marked applied is taken by no depth.
			return applied ? depth : -1;
		}

		/**
		 * The failure is taken: the catching level goes on with its next value.
		 */
		public void applyRemoval() {
			applied = false;
		}

		@Override
		public String toString() {
			return "exhausted " + variable.getName() + " : " + domain;
		}

		@Override
		public synchronized Throwable fillInStackTrace() {
			// No stack trace is captured, so throwing this often during the search costs little.
			return null;
		}
	}
}
