/*
 * Posts or reifies the strict relation variables[0] < variables[1] over integer domains with
 * BigInteger bounds. Plain propagation cuts left to end below right's upper bound and right to
 * start above left's lower bound. reify unposts the plain form and posts an anonymous
 * ReifiedConstraint that links a new boolean to the comparison. That constraint enforces this
 * relation or its LessEquals negation once the boolean is fixed, and fixes the boolean when the
 * bounds decide the outcome. post and unpostReifConstraint keep the plain and reified forms from
 * being active together.
 */
package ro.evvono.dvt.csp.constraints;

import java.math.BigInteger;
import java.util.Arrays;

import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.variables.IntDomain;
import ro.evvono.dvt.csp.variables.ReifBoolVariable;
import ro.evvono.dvt.csp.variables.Variable;
import ro.evvono.dvt.csp.variables.SearchStateTracker;

/**
 * LESS-THAN CONSTRAINT
 * Enforces variables[0] < variables[1] by bounds pruning:
 * 		- values of variables[0] not smaller than the upper
 * 		  bound of variables[1] are pruned
 * 		- values of variables[1] not larger than the lower
 * 		  bound of variables[0] are pruned
 */
public class LessThan extends AbstractConstraint {
	/**
	 * Non-null only between reify and unpostReifConstraint, and it then carries the enforcement of
	 * the relation.
	 */
	private AbstractConstraint reifConstraint;
	/**
	 * Cached so that reify keeps returning one boolean.
	 */
	private ReifBoolVariable reifVariable;
	
	public static AbstractConstraint create(Model model, Variable left, Variable right) {
		// create(m, x, y) enforces x < y.
		return new LessThan(model, new Variable[] { left, right }).post();
	}
	
	protected LessThan(Model model, Variable[] variables) {
		super(model, variables);
	}

	@Override
	public AbstractConstraint getReifConstraint() {
		return reifConstraint;
	}

	@Override
	public boolean propagate(SearchStateTracker tracker) {
		// x < x never holds, so one variable on both sides fails at once.
		if (variables[0] == variables[1])
			return false;
		
		// INSTANTIATED VARIABLES
		if (variables[0].isInstantiated() && variables[1].isInstantiated()) {
			if (variables[0].value().compareTo(variables[1].value()) < 0)
				return true;
			return false;
		}
		
		IntDomain leftDomain = (IntDomain)variables[0].getDomain();
		IntDomain rightDomain = (IntDomain)variables[1].getDomain();
		BigInteger leftUpper = leftDomain.getUpperBound();
		BigInteger rightUpper = rightDomain.getUpperBound();
		BigInteger leftLower = leftDomain.getLowerBound();
		BigInteger rightLower = rightDomain.getLowerBound();
		// No pruning is needed when left's upper bound is below right's upper bound and left's
		// lower bound is below right's lower bound. Every remaining value then leaves room for a
		// strictly larger partner.
		if (leftUpper.compareTo(rightUpper) < 0 && leftLower.compareTo(rightLower) < 0) 
			return true;
		
		// Left is cut to end one below rightUpper, and right to start one above leftLower. For
		// example, left [3,9] and right [1,6] become [3,5] and [4,6].
		IntDomain newLeft = leftDomain.intersect(leftLower, rightUpper.subtract(BigInteger.ONE));
		if (newLeft.isEmpty())
			return false;
		variables[0].updateDomain(newLeft, tracker);
		
		IntDomain newRight = rightDomain.intersect(leftLower.add(BigInteger.ONE), rightUpper);
		if (newRight.isEmpty())
			return false;
		variables[1].updateDomain(newRight, tracker);
		return true;
	}

	@Override
	protected AbstractConstraint getNegation() {
		// not(a < b) is b <= a, so the negation is a LessEquals with the operands swapped, built
		// fresh and unposted.
		return new LessEquals(model, new Variable[] { variables[1], variables[0] });
	}

	@Override
	public boolean isAlways(boolean value) {
		if (variables[0] == variables[1])
			return !value;

		// INSTANTIATED VARIABLES
		if (variables[0].isInstantiated() && variables[1].isInstantiated()) {
			if ((variables[0].value().compareTo(variables[1].value()) < 0) == value)
				return true;
			return false;
		}

		return false;
	}
	
	@Override
	public AbstractConstraint post() {
		// Refused while reified, because the reified constraint already enforces the relation.
		if (reifConstraint != null) {
			throw new UnsupportedOperationException();
		}
		return super.post();
	}

	@Override
	public void unpostReifConstraint() {
		if (reifConstraint != null) {
			// Unposts the reified constraint and drops its boolean from the model. Clearing the
			// fields lets reify start over.
			reifConstraint.unpost();
			model.removeVariable(reifVariable);
			reifConstraint = null;
			reifVariable = null;
		}
	}

	@Override
	public ReifBoolVariable reify() {
		if (reifVariable != null)
			return reifVariable;

		// The plain form is unposted so that the boolean alone controls whether left < right or
		// its negation holds.
		unpost();
		
		reifVariable = new ReifBoolVariable(model, this);
		// Fixes the boolean up front when isAlways already knows the outcome.
		if (isAlways(true))
			reifVariable.setDomain(new IntDomain(BigInteger.ONE));
		else if (isAlways(false))
			reifVariable.setDomain(new IntDomain(BigInteger.ZERO));

		// Inside this class index 0 is the boolean, index 1 the left variable and index 2 the
		// right variable.
		reifConstraint = new ReifiedConstraint(model, this, new Variable[] { reifVariable, variables[0], variables[1] }) { 
	
			@Override
			public boolean propagate(SearchStateTracker tracker) {
				IntDomain reifDomain = (IntDomain)variables[0].getDomain();
				IntDomain leftDomain = (IntDomain)variables[1].getDomain();
				IntDomain rightDomain = (IntDomain)variables[2].getDomain();

				// This check runs before the fixed-boolean branch, so a boolean fixed to 1 over
				// the same variable fails here without delegating.
				if (variables[1] == variables[2]) { // x < x never holds
					if (!reifDomain.contains(BigInteger.ZERO))
						return false;
					variables[0].updateDomain(new IntDomain(BigInteger.ZERO), tracker);
					return true;
				}
				
				// REIF VARIABLE IS INSTANTIATED
				if (variables[0].isInstantiated()) {
					// INSTANTIATED TO 1
					if (reifDomain.value().equals(BigInteger.ONE))
						return LessThan.this.propagate(tracker);
					// INSTANTIATED TO 0
					return LessThan.this.getNegation().propagate(tracker);
				}
				// The flags are captured before filtering. The bound tests below use the narrowed
				// local domains, but these original flags.
				boolean leftFixed = variables[1].isInstantiated();
				boolean rightFixed = variables[2].isInstantiated();
				// QUICK FILTERING
				if (rightFixed && !leftFixed && variables[1].isDiscreteAllowed()) {
					if (leftDomain.contains(variables[2].value()))
						leftDomain = leftDomain.discrete(variables[2].value(), true);
					variables[1].updateDomain(leftDomain, tracker);
				}
				if (leftFixed && !rightFixed && variables[2].isDiscreteAllowed()) {
					if (rightDomain.contains(variables[1].value()))
						rightDomain = rightDomain.discrete(variables[1].value(), true);
					variables[2].updateDomain(rightDomain, tracker);
				}
				// When both are free and discrete, left is shaped by right first, and the refined
				// left then shapes right.
				if (!leftFixed && !rightFixed && variables[1].isDiscreteAllowed() && variables[2].isDiscreteAllowed()) {
					if (rightDomain.isDiscrete()) {
						leftDomain = leftDomain.discrete(rightDomain);
						variables[1].updateDomain(leftDomain, tracker);
					}
					if (leftDomain.isDiscrete()) {
						rightDomain = rightDomain.discrete(leftDomain);
						variables[2].updateDomain(rightDomain, tracker);
					}
				}
				
				// Both fixed: equal values such as 4 and 4 give 0, and the boolean must allow that
				// result.
				if (leftFixed && rightFixed) {
					BigInteger result = (leftDomain.value().compareTo(rightDomain.value()) < 0) ? BigInteger.ONE : BigInteger.ZERO;
					if (!reifDomain.contains(result))
						return false;
					variables[0].updateDomain(new IntDomain(result), tracker);
					return true;
				}
				// A left lower bound at or above right's upper bound, as in [5,9] against [2,5],
				// can never be strictly smaller, so the boolean must be 0.
				if (leftDomain.getLowerBound().compareTo(rightDomain.getUpperBound()) >= 0) {
					if (!reifDomain.contains(BigInteger.ZERO))
						return false;
					variables[0].updateDomain(new IntDomain(BigInteger.ZERO), tracker);
					return true;
				}
				// A left upper bound below right's lower bound, as in [1,2] against [3,8], always
				// holds, so the boolean must be 1.
				if (leftDomain.getUpperBound().compareTo(rightDomain.getLowerBound()) < 0) {
					if (!reifDomain.contains(BigInteger.ONE))
						return false;
					variables[0].updateDomain(new IntDomain(BigInteger.ONE), tracker);
					return true;
				}
				// Overlapping bounds leave the boolean undecided.
				return true;
			}
			
			@Override
			public String toString() {
				// Prints the boolean first, then LT around the comparison operands.
				StringBuilder builder = new StringBuilder(variables[0].toString()).append(" = LT(");
				builder.append(formatVariables(1, variables)).append(')');
				return builder.toString();
			}
		};
		reifConstraint = reifConstraint.post(); 
		return reifVariable;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("LT(");
		builder.append(formatVariables(variables)).append(')');
		return isDisabled() ? "[disabled] " + builder.toString() : builder.toString();
	}
	
	@Override
	public boolean reuseEquals(Object obj) {
		// Requires the exact class and equal variables in the same order, because x < y and y < x
		// differ.
		if (obj.getClass() != getClass())
			return false;
		return (Arrays.equals(variables, ((LessThan)obj).variables));
	}
}
