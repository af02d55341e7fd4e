package ro.evvono.dvt.csp.solver;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import ro.evvono.dvt.csp.constraints.AbstractConstraint;
import ro.evvono.dvt.csp.constraints.IntConstraint;
import ro.evvono.dvt.csp.variables.BitDomain;
import ro.evvono.dvt.csp.variables.CompoundVariable;
import ro.evvono.dvt.csp.variables.IDomain;
import ro.evvono.dvt.csp.variables.IntDomain;
import ro.evvono.dvt.csp.variables.IntVariable;
import ro.evvono.dvt.csp.variables.SearchStateTracker;
import ro.evvono.dvt.csp.variables.SoftVariable;
import ro.evvono.dvt.csp.variables.Variable;
import ro.evvono.dvt.csp.variables.WeightedVariable;

/**
 * Depth-first search with propagation at every node; variables that caused contradictions are
 * tried first, and failures can jump back several levels at once.
 */
public class Solver extends AbstractSolver {
	/**
	 * Domain size above which selectVariable looks for a smaller AND result to assign first.
	 */
	private static final BigInteger LARGE_DOMAIN_SIZE = BigInteger.valueOf(25000);
	private Variable currentVariable; /*< The variable proposed for the last extension choice */

	protected Solver(Model model, BooleanSupplier interruptSupplier) {
		super(model, interruptSupplier);
	}

	protected Solver(Model model, Options options, BooleanSupplier interruptSupplier) {
		super(model, options, interruptSupplier);
	}

	public boolean evaluateDomains() {
		model.normalize();
		return seed();
	}

	/**
	 * Removes inconsistent values from the domain of all the variables regardless of the branching
	 */
	protected boolean seed() {
		// Propagation can mark further constraints as modified, so this repeats until a pass finds
		// none.
		while (true) {
			if (isInterrupted())
				throw new InterruptSolverException();

			List<AbstractConstraint> modifiedConstraints = model.getModifiedConstraints(false);

			if (modifiedConstraints.isEmpty())
				return true;

			Options options = getOptions();
			for (AbstractConstraint constraint : modifiedConstraints) {
				if (isInterrupted())
					throw new InterruptSolverException();
				try {
					if (!constraint.propagate(store)) {
						// Failed constraints raise their variables' contradiction scores, which
						// selectVariable prefers on later choices.
						addContradictionCandidate(constraint, false);
						/* increase scores on all affected variables */
						updateVariablesScore(constraint, currentVariable);
						return false;
					}
				} catch (IterationLimitException ile) {
					random = null;
					// The seed is bumped before rethrowing so a retry of the attempt takes a
					// different random path.
					options.setSeed(options.getSeed() + 1);		/* retry with a different seed */
					addContradictionCandidate(constraint, false);
					/* increase scores on all affected variables */
					updateVariablesScore(constraint, currentVariable);
					throw ile;
				}
			}
		}
	}

	/**
	 * Selects the variable for which we will next choose a value. Variables with the
	 * highest contradiction score are preferred.
	 * 
	 * @return The next variable to instantiate or <code>null</code> if none is left
	 */
	protected Variable selectVariable(int attempt) {
		Variable bestChoice = null;
		int bestAttempts = 0;
		Variable bestNonRandom = null;

		List<Variable> vars = model.getVariables();
		for (Variable variable : vars) {
			// Skips the deleted-slot marker, compound containers and anything already fixed.
			if (variable == Model.deletedVariable || variable.isDisabled() || variable instanceof CompoundVariable || variable.isInstantiated() || variable.isConstant())
				continue;

			// Strictly greater than zero, so unscored variables go to the second pass; ties keep
			// the first in model order.
			if (variable.contradictionScore > bestAttempts) {
				bestChoice = variable;
				bestAttempts = bestChoice.contradictionScore;
			}
		}

		if (bestChoice != null) {
			decay(bestChoice);
			return bestChoice;
		}

		for (Variable variable : vars) {
			if (variable == Model.deletedVariable || variable.isDisabled() || variable instanceof CompoundVariable || variable.isInstantiated() || variable.isConstant())
				continue;

			// Non-random variables are only a fallback; the first one seen is kept unless a named
			// one replaces an anonymous one.
			if (variable.isNonRandom()) {
				if (bestNonRandom == null || (!variable.isAnonymous() && bestNonRandom.isAnonymous()))
					bestNonRandom = variable;
			} else {
				IDomain domain = variable.getDomain();
				if (domain instanceof BitDomain)
					return variable;

				if (domain.size().compareTo(LARGE_DOMAIN_SIZE) > 0) {
					/*
					 * Some problems like:
					 * rand int [0:500000] a,b,c,d;
					 * post a & b == c;
					 * will try to randomize 'a' or 'b' to a very large range the first time,
					 * so the smaller result of such an AND constraint is chosen instead
					 */
					for (AbstractConstraint constraint : model.getConstraints()) {
						if (constraint.isIgnore())
							continue;

						if (constraint instanceof IntConstraint) {
							if (((IntConstraint) constraint).getOperator() == IntConstraint.Operator.AND) {
								Variable[] operands = constraint.getVariables();
								// Operand 0 is the AND result. If the other input is already
								// fixed, the smaller result is assigned first and narrows this
								// input.
								if (operands[1] == variable && operands[2].isInstantiated() && !operands[0].isInstantiated() && operands[0].getDomain().size().compareTo(LARGE_DOMAIN_SIZE) < 0)
									return operands[0];
								else if (operands[2] == variable && operands[1].isInstantiated() && !operands[0].isInstantiated() && operands[0].getDomain().size().compareTo(LARGE_DOMAIN_SIZE) < 0)
									return operands[0];
							}
						}
					}

					// Special case for indexed variables
					String name = variable.getName();
					// A name ending in ']' is an element of an indexed variable; the text before
					// the last '[' names its parent.
					if (name.charAt(name.length() - 1) == ']') {
						String superName = name.substring(0, name.lastIndexOf('['));
						IntVariable var = model.getVariable(superName);
						if (var instanceof CompoundVariable)
							return variable;
						else if (var != null && var.isNonRandom() && ((IntDomain) var.getDomain()).getSubDomains().size() > ((IntDomain) variable.getDomain()).getSubDomains().size())
							return var;
					}

					return variable;
				}

				return variable;
			}
		}

		/*
		 * no random variable is left, fall back to a non random one
		 */
		return bestNonRandom;
	}

	@Override
	public void internalPreSolve() {
		store.clear();
		model.normalize();
		super.internalPreSolve();
	}

	/**
	 * Recursively searches for a solution for the selected constraints set.
	 * 
	 * @param depth
	 *            The "height" of this search tree node if taken from the top of the search
	 *            tree.
	 * @param attempt
	 *            The current solver attempt.
	 */
	@Override
	protected void search(int depth, int attempt) {
		if (isInterrupted())
			throw new InterruptSolverException();

		// Only at the root, a successful validation is followed by a second propagation pass,
		// which must also succeed.
		boolean seeded = seed();
		if (depth == 0 && validator != null) {
			boolean validated = validator.validate(model);
			if (seeded && validated)
				seeded = seed();
		}

		if (!seeded)
			return;
		if (isInterrupted())
			throw new InterruptSolverException();

		Variable variable = selectVariable(attempt);
		// No selectable variable means every enabled, non-constant variable must be assigned. A
		// false from the visitor stops the whole search.
		if (variable == null) {
			for (Iterator<Variable> it = model.getVariables().iterator(); it.hasNext();) {
				Variable other = it.next();
				if ((other.isDisabled()) || (other.isConstant()) || (other.isInstantiated()))
					continue;

				throw new RuntimeException("Inconsistent constraints solver state");
			}

			if (!solutionVisitor.visit(this))
				throw new InterruptSolverException();
			store.commit();
			return;
		}
		currentVariable = variable;

		// Thrown once every value has failed, so the failure reaches the depth that caused it.
		SearchStateTracker.PendingDomainRemoval removal = new SearchStateTracker.PendingDomainRemoval(variable, (IntDomain) variable.getDomain());
		while (true) { /* try to assign values until variable's domain is exhausted */
			final IntDomain dom = (IntDomain) variable.getDomain();
			if (dom.isEmpty())
				throw removal.setApplied(true);

			final BigInteger value = variable.randomCandidate(getRandom(), store);

			if (isInterrupted())
				throw new InterruptSolverException();

			// The domain is narrowed to the chosen value before the snapshot, so restore undoes
			// only what the deeper search propagated.
			variable.updateDomain(new IntDomain(value), store);

			try {
				store.save(model.getVariables());

				search(depth + 1, attempt);
				store.restore();
			} catch (InterruptSolverException isex) {
				throw isex;
			} catch (SearchStateTracker.PendingDomainRemoval pending) {
				store.restore(); /* revert to the state before adding the search branch */
				/* Perform non-chronological backtracking */
				int retreat = pending.locateDepth(store, depth);
				if (retreat >= 0) {
					if (depth > retreat) {
						throw pending; // continue non-chronological backtracking
					}

					pending.applyRemoval();
				}
			} catch (ContradictionException ce) {
				store.restore(); /* revert the state of the variables domains to the state before propagation */
			} catch (IterationLimitException ile) {
				store.restore();
				// Soft and weighted variables drop the value and try another once attempts exceed
				// one eighth of the retry limit (above 10 of 80). The continue skips the removal
				// at the end of the loop.
				if ((variable instanceof SoftVariable || variable instanceof WeightedVariable) && attempt > getOptions().getMaxSolverRetries() / 8) {
					variable.updateDomain(dom.remove(value), store);
					if (variable.getDomain().isEmpty()) {
						throw ile;
					} else
						continue;
				}
				throw ile;
			}

			if (isInterrupted())
				throw new InterruptSolverException();

			// The value just explored is removed so the next pass picks another.
			variable.updateDomain(dom.remove(value), store);
		}
	}

	@Override
	protected void onSolveEnd() {
		super.onSolveEnd();
	}

	@Override
	public void reset() {
		super.reset();

		model.setAllModified(false);
	}
}
