/*
 * Enforces equality between two variables by narrowing both domains to their intersection. The
 * propagation ends early when both are the same object, when a soft variable is fixed at zero, or
 * when both are already fixed. reify swaps the plain posting for a reified constraint over a
 * boolean variable and both operands. Equality and hashing ignore operand order, while reuseEquals
 * compares operands in order.
 */
package ro.evvono.dvt.csp.constraints;

import java.math.BigInteger;
import java.util.Arrays;

import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.variables.BitDomain;
import ro.evvono.dvt.csp.variables.IDomain;
import ro.evvono.dvt.csp.variables.IntDomain;
import ro.evvono.dvt.csp.variables.ReifBoolVariable;
import ro.evvono.dvt.csp.variables.SearchStateTracker;
import ro.evvono.dvt.csp.variables.SoftVariable;
import ro.evvono.dvt.csp.variables.Variable;

/**
 * Specialized variant of the equals constraint.
 * 
 */
public class Equals extends AbstractConstraint {

	/**
	 * Set by reify and cleared by unpostReifConstraint. While it is set, post() throws, so the
	 * plain and reified forms are never posted together.
	 */
	private AbstractConstraint reifConstraint;
	private ReifBoolVariable reifVariable;
	private boolean defaultFlag;


	/**
	 * Creates the constraint: a=b
	 * 
	 * @param model
	 * @param isDefault
	 * @param a
	 * @param b
	 * @return the posted constraint
	 */
	public static AbstractConstraint create(Model model, boolean isDefault, Variable a, Variable b) {
		// Returns the result of post() rather than the new object itself.
		return new Equals(model, isDefault, new Variable[] { a, b }).post();
	}
	
	protected Equals(Model model, boolean isDefault, Variable[] vars) {
		super(model, vars);
		this.defaultFlag = isDefault;
	}
	
	@Override
	public AbstractConstraint getReifConstraint() {
		return reifConstraint;
	}

	@Override
	public boolean isDefault() {
		return defaultFlag;
	}
	
	/**
	 * Updates the domains of the two variables: domain(v0)=domain(v1)=intersect(domain(v0),domain(v1))
	 */
	@Override
	public boolean propagate(SearchStateTracker stateTracker) {
		if (variables[0] == variables[1]) {
			return true;	// Ok since X=X always true
		}	
		boolean b0Inst = variables[0].isInstantiated();
		// A soft variable fixed at zero makes the constraint count as met, and neither domain is
		// touched.
		if (variables[0] instanceof SoftVariable && b0Inst && BigInteger.ZERO.equals(variables[0].value())) {
			return true;
		}
		boolean b1Inst = variables[1].isInstantiated();
		if (variables[1] instanceof SoftVariable && b1Inst && BigInteger.ZERO.equals(variables[1].value())) {
			return true;
		}
		
		if (b0Inst && b1Inst) {
			return variables[0].value().equals(variables[1].value());
		}
		
		IntDomain d0 = (IntDomain)variables[0].getDomain();
		IntDomain d1 = (IntDomain)variables[1].getDomain();
		if (d0.equals(d1)) {
			return true;	// already consistent
		}
		
		IDomain newDomain;
		// When the second domain is a BitDomain, intersect is called on it, so its own
		// implementation builds the result.
		if (d1 instanceof BitDomain) {
			newDomain = d1.intersect(d0);
		} else {
			newDomain = d0.intersect(d1);
		}
		
		if (newDomain.isEmpty()) {
			return false;
		}
		
		// Both variables get the same intersection; for example {1..5} and {3..9} both become
		// {3..5}. An empty intersection has already returned false.
		variables[0].updateDomain(newDomain, stateTracker);	// Update first domain
		variables[1].updateDomain(newDomain, stateTracker);	// Update second domain
		return true;
	}

	@Override
	protected AbstractConstraint getNegation() {
		return new NotEquals(model, variables);
	}

	@Override
	public boolean isAlways(boolean b) {
		// When both sides are fixed, the result is true only if their equality matches b.
		// Otherwise it is false for either value of b.
		if (variables[0] == variables[1]) {
			return b;	// Ok since X=X always true
		}	
		if (variables[0].isInstantiated() && variables[1].isInstantiated()) {
			return variables[0].value().equals(variables[1].value()) == b;
		}
		return false;
	}

	@Override
	public AbstractConstraint post() {
		if (reifConstraint != null) {
			throw new UnsupportedOperationException();
		}
		return super.post();
	}

	@Override
	public void unpostReifConstraint() {
		if (reifConstraint == null) {
			return;
		}
		// Clearing both fields after removing the variable lets a later reify build a fresh pair.
		reifConstraint.unpost();
		model.removeVariable(reifVariable);
		reifConstraint = null;
		reifVariable = null;
	}


	@Override
	public ReifBoolVariable reify() {
		// The reified variable is cached, so repeated calls share one boolean variable and one
		// constraint.
		if (reifVariable != null) {
			return reifVariable;
		}
		// The plain constraint is unposted, so from here on equality is enforced only through the
		// reified constraint.
		unpost();
		reifVariable = new ReifBoolVariable(model, this);
		
		// If the outcome is already known, the boolean is fixed to 1 or 0 before its constraint is
		// posted.
		if (isAlways(true)) {
			reifVariable.setDomain(new IntDomain(BigInteger.ONE));
		} else if (isAlways(false)) {
			reifVariable.setDomain(new IntDomain(BigInteger.ZERO));
		}
		
		// Inside this class, variables refers to the reified constraint's array: index 0 is the
		// boolean, 1 and 2 are the operands.
		reifConstraint = new ReifiedConstraint(model, this, new Variable[] { reifVariable, variables[0], variables[1] }) {
			
			@Override
			public boolean propagate(SearchStateTracker stateTracker) {
				IntDomain d0 = (IntDomain) variables[0].getDomain();
				IntDomain d1 = (IntDomain) variables[1].getDomain();
				IntDomain d2 = (IntDomain) variables[2].getDomain();
				boolean wasInstantiated = variables[0].isInstantiated();

				// The same object on both sides is always equal, so the boolean must allow 1 and
				// is then fixed to 1.
				if (variables[1] == variables[2]) {

					// Any number is equal with itself
					if (!d0.contains(BigInteger.ONE)) {
						return false;
					}
					variables[0].updateDomain(new IntDomain(BigInteger.ONE), stateTracker);
					return true;		
				}
				
				// Once the boolean is fixed, propagation is delegated to this Equals for 1 and to
				// its NotEquals negation otherwise.
				if (wasInstantiated) {
					if (d0.value().equals(BigInteger.ONE)) {
						// Set equals
						return Equals.this.propagate(stateTracker);
					} else {
						// Set not equals
						return Equals.this.getNegation().propagate(stateTracker);
					}
				}
				
				boolean b1Inst = variables[1].isInstantiated();
				boolean b2Inst = variables[2].isInstantiated();
				
				// Applies only when discrete domains are allowed. discrete is called only if the
				// fixed value lies in the other domain, and the domain is written back in either
				// case.
				if (b2Inst && !b1Inst && variables[1].isDiscreteAllowed()) {
					if (d1.contains(variables[2].value())) {
						d1 = d1.discrete(variables[2].value(), false);
					}
					variables[1].updateDomain(d1, stateTracker);
				} 
				
				if (b1Inst && !b2Inst && variables[2].isDiscreteAllowed()) {
					if (d2.contains(variables[1].value())) {
						d2 = d2.discrete(variables[1].value(), false);
					}
					variables[2].updateDomain(d2, stateTracker);
				}

				// When neither side is fixed, each domain that is already discrete reshapes the
				// other through discrete.
				if (!b1Inst && !b2Inst && (variables[1].isDiscreteAllowed() && variables[2].isDiscreteAllowed())) {
						if (d2.isDiscrete()) {
							d1 = d1.discrete(d2);
							variables[1].updateDomain(d1, stateTracker);
						}
						if (d1.isDiscrete()) {
							d2 = d2.discrete(d1);
							variables[2].updateDomain(d2, stateTracker);
						}
				}
				
				// For example, a=3 and b=3 give 1, while a=3 and b=4 give 0. This fails if the
				// boolean's domain excludes that result.
				if (b1Inst && b2Inst) {
					// Both variable are instantiated. Check for equality
					BigInteger b = d1.value().equals(d2.value()) ? BigInteger.ONE : BigInteger.ZERO;
					if (!d0.contains(b)) {
						return false;
					}
					
					if (!wasInstantiated) {
						variables[0].updateDomain(new IntDomain(b), stateTracker);
					}
					return true;
				}
				
				// Disjoint domains, for example {1..2} and {5..6}, can never be equal, so the
				// boolean is forced to 0.
				IntDomain d3 = (IntDomain) d1.intersect(d2);
				if (d3.isEmpty()) {
					if (!d0.contains(BigInteger.ZERO)) {
						return false;
					}
					variables[0].updateDomain(new IntDomain(BigInteger.ZERO), stateTracker);
					return true;
				}
				// The domains overlap and are not both fixed, so nothing can be deduced yet.
				return true;
			}
			
			@Override
			public String toString() {
				StringBuilder result = new StringBuilder(variables[0].toString()).append(" = EQ(");
				result.append(formatVariables(1, variables)).append(')');
				return result.toString();
			}
		};
		// The field keeps whatever post returns.
		reifConstraint = reifConstraint.post();
		return reifVariable;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Adding the two hashes makes the result independent of order, matching equals, where
		// EQ(a,b) equals EQ(b,a).
		result = prime * result + variables[0].hashCode() + variables[1].hashCode();
		return result;
	}

	/**
	 * Two constraints are equal if they have the same variables, in either order.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AbstractConstraint other = (AbstractConstraint) obj;
		if (!variables[0].equals(other.variables[0]) || !variables[1].equals(other.variables[1])) {
			if (!variables[0].equals(other.variables[1]) || !variables[1].equals(other.variables[0])) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("EQ(");
		result.append(formatVariables(variables)).append(')');
		// A disabled constraint, or one that is not posted, is shown with a "[disabled] " prefix.
		return isDisabled() ? "[disabled] " + result.toString() : result.toString();
	}

	@Override
	public boolean reuseEquals(Object obj) {
		if (obj.getClass() != getClass()) {
			return false;
		}
		// Unlike equals, this comparison is order-sensitive: EQ(a,b) and EQ(b,a) do not match
		// here.
		return Arrays.equals(variables, ((Equals) obj).variables);
	}
}
