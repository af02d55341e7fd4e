/*
 * Implements EQ between two CompoundVariables by walking the first one's key map and pairing each
 * entry with the same key in the second, recursing into nested compounds and comparing leaf
 * values. create builds the constraint, fills the flattened leaf cache and posts it. reify unposts
 * it and instead posts an anonymous ReifiedConstraint whose variables are [reification, v1, v2];
 * that wrapper narrows leaf domains and fixes the reification from leaf values. The wrapper also
 * calls back into the outer propagate. post and reify exclude each other through the
 * reifiedConstraint field.
 */
package ro.evvono.dvt.csp.constraints;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.variables.CompoundVariable;
import ro.evvono.dvt.csp.variables.IntDomain;
import ro.evvono.dvt.csp.variables.ReifBoolVariable;
import ro.evvono.dvt.csp.variables.SearchStateTracker;
import ro.evvono.dvt.csp.variables.Variable;

/**
 * Class that represents an EQ constraint between the leaf variables of two
 * {@link CompoundVariable}s. Leaf variables are matched by their key in the
 * structure of the compound variables; keys that are missing from either
 * compound variable are ignored.
 */

public class CompoundEqualConstraint extends AbstractConstraint {

	/**
	 * Set only by reify and cleared by unpostReifConstraint; while it is non-null, post throws.
	 */
	private AbstractConstraint reifiedConstraint;
	private ReifBoolVariable reification;

	/**
	 * Creates an EQ constraint between the leaf variables of the given
	 * compound variables and posts it. The constraint gets a list of
	 * variables, but its propagation is driven by the internal structure of
	 * the compound variables.
	 * 
	 * @param model
	 *            the model for which the new constraint is posted
	 * @param v1
	 *            the first compound variable to be compared
	 * @param v2
	 *            the second compound variable to be compared
	 * @return the posted constraint
	 */
	public static AbstractConstraint create(final Model model,
			final CompoundVariable v1, final CompoundVariable v2) {

		CompoundEqualConstraint c = new CompoundEqualConstraint(model,
				new Variable[] { v1, v2 });
		// Fills the allVariables cache before posting.
		c.getAllVariables();
		return c.post();
	}

	// use factory method
	protected CompoundEqualConstraint(final Model model,
			final Variable[] variables) {
		super(model, variables);
	}

	@Override
	public AbstractConstraint getReifConstraint() {
		return reifiedConstraint;
	}

	/**
	 * Flattened leaf list, built on the first getAllVariables call and then returned as is, so
	 * later changes to either compound are not reflected.
	 */
	private Variable[] allVariables;

	@Override
	public Variable[] getAllVariables() {
		if (null != allVariables)
			return allVariables;
		List<Variable> vars = new ArrayList<Variable>();
		collectVariables(vars);
		allVariables = vars.toArray(new Variable[vars.size()]);
		return allVariables;
	}

	/**
	 * Appends the first compound's collected variables and then the second's, in that order; the
	 * reified wrapper reuses this after adding its reification variable.
	 */
	protected void collectVariables(final List<Variable> vars) {
		((CompoundVariable) variables[0]).collectVariables(vars);
		((CompoundVariable) variables[1]).collectVariables(vars);
	}

	@Override
	public boolean propagate(SearchStateTracker t) {
		return propagateCompound(t, (CompoundVariable) variables[0],
				(CompoundVariable) variables[1]);
	}

	/**
	 * Returns true as soon as one matched pair reports true, and false when the two are the same
	 * object or no pair does.
	 */
	private boolean propagateCompound(SearchStateTracker t, CompoundVariable c1,
			CompoundVariable c2) {
		if (c1 == c2)
			return false;
		// Only keys of c1 are visited, so keys present only in c2 are skipped, as are c1 keys that
		// c2 lacks.
		for (Entry<String, Variable> entry : c1.variables.entrySet()) {
			Variable v1 = entry.getValue();
			Variable v2 = c2.variables.get(entry.getKey());
			if (v2 == null)
				continue;
			if (propagateVariables(t, v1, v2)) {
				return true;
			}
		}
		return false;
	}

	private boolean propagateVariables(SearchStateTracker t, Variable v1,
			Variable v2) {
		// Returns false for the same object or for two instantiated leaves with equal values.
		// Returns true for instantiated leaves with different values or when either leaf is still
		// open. A compound paired with a non-compound throws.
		if (v1 == v2) {
			return false;
		} else if (v1 instanceof CompoundVariable
				&& v2 instanceof CompoundVariable) {
			// recursive propagation
			return propagateCompound(t, (CompoundVariable) v1,
					(CompoundVariable) v2);
		} else if (!(v1 instanceof CompoundVariable)
				&& (v2 instanceof CompoundVariable) || (v1 instanceof CompoundVariable)
				&& !(v2 instanceof CompoundVariable)) {
			// not the same variable type
			throw new UnsupportedOperationException();
		} else if (v1.isInstantiated() && v2.isInstantiated()) {
			return !v1.value().equals(v2.value());
		}

		return true;
	}

	@Override
	protected AbstractConstraint getNegation() {
		// The negation is built over the same two compound variables with a false flag.
		return new CompoundEquals(model, false, variables);
	}

	@Override
	public boolean isAlways(boolean truth) {
		// With both sides the same object, isAlways(true) is false and isAlways(false) is true, so
		// reify gives the reification the domain {0}. In every other case it answers false,
		// leaving the reification open.
		if (variables[0] == variables[1])
			return !truth;
		return false;
	}

	@Override
	public AbstractConstraint post() {
		// Once reified, the reification owns propagation, so posting the plain constraint as well
		// is refused.
		if (reifiedConstraint != null)
			throw new UnsupportedOperationException();
		return super.post();
	}

	@Override
	public void unpostReifConstraint() {
		if (reifiedConstraint == null)
			return;
		// Unposts the wrapper before removing its reification variable from the model, then clears
		// both fields so reify can build them again.
		reifiedConstraint.unpost();
		model.removeVariable(reification);
		reifiedConstraint = null;
		reification = null;
	}

	@Override
	public ReifBoolVariable reify() {
		// Repeated calls return the same reification variable.
		if (reification != null)
			return reification;
		// The plain constraint is unposted so only the reified wrapper propagates it.
		unpost();
		reification = new ReifBoolVariable(model, this);

		if (isAlways(true)) {
			reification.setDomain(new IntDomain(BigInteger.ONE));
		} else if (isAlways(false)) {
			reification.setDomain(new IntDomain(BigInteger.ZERO));
		}
		// Inside this wrapper variables[0] is the reification, and variables[1] and variables[2]
		// are the two compounds.
		reifiedConstraint = new ReifiedConstraint(model, this, new Variable[] {
				reification, variables[0], variables[1] }) {

			private Variable[] cachedVariables;

			// Cached list: the reification first, then the leaves in the order the outer
			// collectVariables gives.
			public Variable[] getAllVariables() {
				if (null != cachedVariables)
					return cachedVariables;
				List<Variable> vars = new ArrayList<Variable>();
				vars.add(reification);
				collectVariables(vars);
				cachedVariables = vars.toArray(new Variable[vars.size()]);
				return cachedVariables;
			}

			// Checks every key shared by the top-level compounds and stops with false on the first
			// pair that fails.
			public boolean propagate(SearchStateTracker t) {
				CompoundVariable c1 = (CompoundVariable) variables[1];
				CompoundVariable c2 = (CompoundVariable) variables[2];

				for (Entry<String, Variable> entry : c1.variables.entrySet()) {
					Variable v1 = entry.getValue();
					Variable v2 = c2.variables.get(entry.getKey());
					if (v2 == null)
						continue;
					if (!propagateEquality(t, variables[0], v1, v2))
						return false;
				}
				return true;
			}

			// Same loop, used for nested compound pairs.
			private boolean propagateCompound(SearchStateTracker t,
					CompoundVariable c1, CompoundVariable c2) {
				for (Entry<String, Variable> entry : c1.variables.entrySet()) {
					Variable v1 = entry.getValue();
					Variable v2 = c2.variables.get(entry.getKey());
					if (v2 == null)
						continue;
					if (!propagateEquality(t, variables[0], v1, v2)) {
						return false;
					}
				}
				return true;
			}

			private boolean propagateEquality(SearchStateTracker t,
					Variable reif, Variable v1, Variable v2) {
				IntDomain reifDom = (IntDomain) reif.getDomain();
				boolean reifInstantiated = reif.isInstantiated();
				// Check if the variables to compare are identical; that decides
				// only when all the other leaves are equal too
				if (v1 == v2) {
					// Identical leaves settle nothing alone, so the outer check over all leaves is
					// run. If it returns false, the reification is set to 0, or the pair fails
					// when 0 is no longer allowed.
					if (!CompoundEqualConstraint.this.propagate(t)) {
						if (!reifDom.contains(BigInteger.ZERO))
							return false;
						reif.updateDomain(new IntDomain(BigInteger.ZERO), t);
					}
				} else if (reifInstantiated) {
					// When the reification is fixed, 1 delegates to the outer propagate and any
					// other value to the negation's propagate, and that result is returned.
					if (reifDom.value().equals(BigInteger.ONE))
						return CompoundEqualConstraint.this.propagate(t);
					else
						return CompoundEqualConstraint.this.getNegation().propagate(t);

				}
				// Check if the compound variables are identical
				else if (v1 instanceof CompoundVariable
						&& v2 instanceof CompoundVariable) {
					return propagateCompound(t, (CompoundVariable) v1,
							(CompoundVariable) v2);
				}
				// Constraint cannot be propagate because the variables are not
				// the same
				else if (!(v1 instanceof CompoundVariable)
						&& (v2 instanceof CompoundVariable)
						|| (v1 instanceof CompoundVariable)
						&& !(v2 instanceof CompoundVariable)) {// not the same
																// variable type
					throw new UnsupportedOperationException();
				} else {// all is fine, just propagate
					IntDomain dom1 = (IntDomain) v1.getDomain();
					IntDomain dom2 = (IntDomain) v2.getDomain();
					boolean instantiated1 = v1.isInstantiated();
					boolean instantiated2 = v2.isInstantiated();

					// When v2 is fixed and v1 is open, v1's domain is passed through discrete with
					// v2's value, but only if it contains that value. It is written back either
					// way.
					if (instantiated2 && !instantiated1
							&& v1.isDiscreteAllowed()) {
						if (dom1.contains(v2.value()))
							dom1 = dom1.discrete(v2.value(), false);
						v1.updateDomain(dom1, t);
					}
					if (instantiated1 && !instantiated2
							&& v2.isDiscreteAllowed()) {
						if (dom2.contains(v1.value()))
							dom2 = dom2.discrete(v1.value(), false);
						v2.updateDomain(dom2, t);
					}
					// When both leaves are open and allow discrete domains, each side is filtered
					// by the other only if that other side's domain is already discrete.
					if (!instantiated1 && !instantiated2
							&& v1.isDiscreteAllowed() && v2.isDiscreteAllowed()) {// Both
																					// are
																					// discrete
						if (dom2.isDiscrete()) {
							dom1 = dom1.discrete(dom2);
							v1.updateDomain(dom1, t);
						}

						if (dom1.isDiscrete()) {
							dom2 = dom2.discrete(dom1);
							v2.updateDomain(dom2, t);
						}
					}

					if (instantiated1 && instantiated2) {
						// bi is 1 for different values and 0 for equal ones. For example, 3 and 3
						// give 0, and if the outer propagate then returns true, the reification is
						// left untouched.
						BigInteger bi = (!dom1.value().equals(dom2.value())) ? BigInteger.ONE
								: BigInteger.ZERO;
						// equal leaves decide only when all the other leaves are equal too
						if (bi.signum() == 0 && CompoundEqualConstraint.this.propagate(t))
							return true;
						if (!reifDom.contains(bi))
							return false;
						if (!reif.isInstantiated()) {
							// does validation
							reif.updateDomain(new IntDomain(bi), t);
						}
						return true;
					}

					// The check uses only dom2's bounds. For example, dom1 = [0,3] against [5,9]
					// is empty, so the reification becomes 1, or the pair fails if 1 is no longer
					// allowed.
					if (dom1.intersect(dom2.getLowerBound(),
							dom2.getUpperBound()).isEmpty()) {
						if (!reifDom.contains(BigInteger.ONE))
							return false;
						reif.updateDomain(new IntDomain(BigInteger.ONE), t);
						return true;
					}
				}
				return true;
			}

			@Override
			public String toString() {
				StringBuilder constraintStr = new StringBuilder(
						variables[0].getName()).append(" = EQ(");
				constraintStr.append(formatVariables(1, variables)).append(')');
				return constraintStr.toString();
			}
		};
		// Keeps the instance that post returns and then caches its variable list.
		reifiedConstraint = reifiedConstraint.post();
		reifiedConstraint.getAllVariables();
		return reification;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Summing both hashes makes the result order-independent. Both (a, b) and (b, a) give 31 +
		// ha + hb, which matches equals accepting swapped pairs.
		result = prime * result + variables[0].hashCode()
				+ variables[1].hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AbstractConstraint other = (AbstractConstraint) obj;
		// Equal when the variable pairs match in the same order or in swapped order.
		if ((variables[0].equals(other.variables[0]) && variables[1]
				.equals(other.variables[1]))
				|| (variables[0].equals(other.variables[1]) && variables[1]
						.equals(other.variables[0])))
			return true;

		return false;
	}

	@Override
	public String toString() {
		StringBuilder constraintStr = new StringBuilder("EQ(");
		constraintStr.append(formatVariables(variables)).append(')');
		return isDisabled() ? "[disabled] " + constraintStr.toString()
				: constraintStr.toString();
	}
}
