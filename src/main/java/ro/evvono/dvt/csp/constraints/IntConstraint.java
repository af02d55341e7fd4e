/*
 * Enforces one arithmetic, bitwise, logical or bit-selection relation over an ordered array of
 * variables, with the relation picked by an Operator value. On the first propagate call the
 * operator is mapped to a matching BitVectorPropagators object. That object is cached and asked
 * isSatisfied on every later call. Each operator reads the array positions in its own fixed order,
 * so the position of every variable matters. reuseHashCode and reuseEquals group constraints that
 * share an operator and operand variables, never looking at the variable at index 0.
 */
package ro.evvono.dvt.csp.constraints;

import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.variables.BoolVariable;
import ro.evvono.dvt.csp.variables.IntDomain;
import ro.evvono.dvt.csp.variables.Variable;
import ro.evvono.dvt.csp.variables.SearchStateTracker;

public class IntConstraint extends AbstractConstraint {
	/**
	 * Chooses both the propagator built in createPropagator and the reuse grouping, and takes part
	 * in equals and hashCode.
	 */
	private Operator operator;
	/**
	 * Null until the first propagate call, then kept for as long as this object lives.
	 */
	private Satisfiable propagator;
	
	/**
	 * The operand count follows createPropagator: two variables for NEG, ABS, SGN, NOT, LNOT,
	 * UXOR, UOR and UAND, four for MUX and CLAIM, and three for every other constant.
	 */
	public static enum Operator { 
		ADD,
		SUB,
		MUL,
		DIV,
		MOD,
		POW,
		NEG,
		MIN,
		MAX,
		ABS,
		SGN,
		SL,
		SR,
		NOT,
		LNOT,
		XOR,
		AND,
		OR,
		MUX,
		UXOR,
		UOR,
		UAND,
		UREV,
		SELECT,
		RANGE,
		CLAIM
	}
	
	/**
	 * Arity is not checked here. An array shorter than the operator needs fails only later, with
	 * ArrayIndexOutOfBoundsException, when the propagator is built or a reuse method indexes it.
	 */
	public IntConstraint(Model model, Operator op, Variable... variables) {
		super(model, variables);
		operator = op;
		this.variables = variables;
	}
	
	/**
	 * Returns null because this class builds no reified companion constraint.
	 */
	@Override
	public AbstractConstraint getReifConstraint() {
		return null;
	}
	
	/**
	 * Only the tracker from the first call reaches the propagator. Later calls reuse the cached
	 * propagator whatever tracker they pass, so the result is simply its isSatisfied answer.
	 */
	@Override
	public boolean propagate(SearchStateTracker manager) {
		if (propagator == null)
			propagator = createPropagator(manager);
		return propagator.isSatisfied();
	}
	
	/**
	 * Passes the variables in the order each propagator constructor takes. Only NOT, XOR, AND and
	 * OR look at variable types: they take the logical form when every involved variable is a
	 * BoolVariable, and the bitwise form otherwise.
	 */
	private final Satisfiable createPropagator(SearchStateTracker manager) {
		switch (operator) {
			case ADD: return new BitVectorPropagators.AddPropagator(manager, variables[0], variables[1], variables[2]);
			// Subtraction reuses the addition propagator with indices 0 and 1 exchanged, so it is
			// enforced as an addition relation over the same three variables.
			case SUB: return new BitVectorPropagators.AddPropagator(manager, variables[1], variables[0], variables[2]);
			case MUL: return new BitVectorPropagators.MultiplyPropagator(manager, variables[0], variables[1], variables[2]);
			case DIV: return new BitVectorPropagators.DividePropagator(manager, variables[0], variables[1], variables[2]);
			case MOD: return new BitVectorPropagators.RemainderPropagator(manager, variables[0], variables[1], variables[2]);
			case POW: return new BitVectorPropagators.PowerPropagator(manager, variables[0], variables[1], variables[2]);
			case NEG: return new BitVectorPropagators.NegatePropagator(manager, variables[0], variables[1]);
			case MIN: return new BitVectorPropagators.MinPropagator(manager, variables[0], variables[1], variables[2]);
			case MAX: return new BitVectorPropagators.MaxOfPropagator(manager, variables[0], variables[1], variables[2]);
			case ABS: return new BitVectorPropagators.AbsPropagator(manager, variables[0], variables[1]);
			case SGN: return new BitVectorPropagators.SignPropagator(manager, variables[0], variables[1]);
			case SL: return new BitVectorPropagators.ShiftLeftPropagator(manager, variables[0], variables[1], variables[2]);
			case SR: return new BitVectorPropagators.ShiftRightPropagator(manager, variables[0], variables[1], variables[2]);
			case NOT:
				if (variables[0] instanceof BoolVariable && variables[1] instanceof BoolVariable)
					return new BitVectorPropagators.NotPropagator(manager, variables[0], variables[1]);
				else
					return new BitVectorPropagators.BitNotPropagator(manager, variables[0], variables[1]);
			// Unlike NOT, LNOT always takes the logical propagator, whatever the variable types.
			case LNOT: return new BitVectorPropagators.NotPropagator(manager, variables[0], variables[1]);
			case XOR:
				if (variables[0] instanceof BoolVariable && variables[1] instanceof BoolVariable && variables[2] instanceof BoolVariable)
					return new BitVectorPropagators.LogicalXorPropagator(manager, variables[0], variables[1], variables[2]);
				else
					return new BitVectorPropagators.XorPropagator(manager, variables[0], variables[1], variables[2]);
			case AND:
				if (variables[0] instanceof BoolVariable && variables[1] instanceof BoolVariable && variables[2] instanceof BoolVariable)
					return new BitVectorPropagators.LogicalAndPropagator(manager, variables[0], variables[1], variables[2]);
				else
					return new BitVectorPropagators.AndPropagator(manager, variables[0], variables[1], variables[2]);
			case OR:
				if (variables[0] instanceof BoolVariable && variables[1] instanceof BoolVariable && variables[2] instanceof BoolVariable)
					return new BitVectorPropagators.LogicalOrPropagator(manager, variables[0], variables[1], variables[2]);
				else
					return new BitVectorPropagators.OrPropagator(manager, variables[0], variables[1], variables[2]);
			// Index 1 is cast to BoolVariable, so a MUX whose second variable is not boolean fails
			// here with ClassCastException.
			case MUX: return new BitVectorPropagators.SelectPropagator(manager, variables[0], (BoolVariable)variables[1], variables[2], variables[3]);
			case UXOR: return new BitVectorPropagators.ParityPropagator(manager, variables[0], variables[1]);
			case UOR: return new BitVectorPropagators.AnyBitsPropagator(manager, variables[0], variables[1]);
			case UAND: return new BitVectorPropagators.AllBitsPropagator(manager, variables[0], variables[1]);
			case UREV: return new BitVectorPropagators.BitReversePropagator(manager, variables[0], variables[1], variables[2]);
			case SELECT: return new BitVectorPropagators.BitSelectPropagator(manager, variables[0], variables[1], variables[2]); 
			// The bit positions come from variable 2's domain bounds, upper bound first and lower
			// bound second. intValue keeps only the low 32 bits of a larger BigInteger.
			case RANGE: return new BitVectorPropagators.BitRangePropagator(manager,
											variables[2].getDomain().getUpperBound().intValue(),
											variables[2].getDomain().getLowerBound().intValue(),
											variables[0], variables[1]);
			// Variable 1 contributes only its domain, cast to IntDomain, as a fixed set. Variables
			// 0, 2 and 3 are the ones handed over for propagation.
			case CLAIM: return new BitVectorPropagators.SetMembershipPropagator(manager, (IntDomain)variables[1].getDomain(), 
											variables[0], variables[2], variables[3]);
			default: break;
		}
		// Every current Operator constant returns above, so this line is reached only by a
		// constant that has no case.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String toString() {
		// Renders as the operator name followed by the formatted variables, for example ADD(...),
		// with a [disabled] prefix when the constraint is disabled.
		StringBuilder builder = new StringBuilder(operator.toString()).append('(');
		builder.append(formatVariables(variables)).append(')');
		return isDisabled() ? "[disabled] " + builder.toString() : builder.toString();
	}
	
	public Operator getOperator() {
		return operator;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Folding in the operator makes constraints that differ only in operator hash apart,
		// matching the operator test in equals.
		result = prime * result + operator.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Equality needs the base-class comparison to pass, the same concrete class and the same
		// operator.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		IntConstraint other = (IntConstraint) obj;
		if (operator != other.operator) {
			return false;
		}
		return true;
	}

	/**
	 * Every IntConstraint takes part in reuse lookup through reuseHashCode and reuseEquals.
	 */
	@Override
	public boolean isReusable() {
		return true;
	}
	
	/**
	 * Hashes the operator and the getIndex values of the operand variables, leaving out variable
	 * 0. Any two constraints that reuseEquals accepts must produce the same value here.
	 */
	@Override
	public int reuseHashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + operator.hashCode();
		switch (operator) {
			case ADD: 
			case MUL:
			case MIN:
			case MAX:
			case XOR:
			case AND:
			// Commutative operators hash the smaller index first, so operands with indices 3 and 5
			// give the same value in either order. This matches reuseEquals, which accepts swapped
			// operands.
			case OR:    result = (prime * (prime * result + Math.min(variables[1].getIndex(), variables[2].getIndex()))) 
			                            + Math.max(variables[1].getIndex(), variables[2].getIndex());
			            break;
			case SUB:
			case DIV:
			case MOD:
			case POW:
			case SL:
			case SR:  	
			case SELECT: 
			// Order-sensitive operators hash indices 1 and 2 as they stand, so swapping them
			// normally changes the value.
			case RANGE: result = (prime * (prime * result + variables[1].getIndex())) + variables[2].getIndex();
			            break;
			case NEG:
			case ABS:
			case SGN:
			case NOT:
			case LNOT:
			case UXOR:
			case UOR:
			case UAND:
			// UREV hashes only index 1, while reuseEquals also compares index 2. Pairs it accepts
			// still hash alike, because they share index 1.
			case UREV: result = (prime * result + variables[1].getIndex()); 
            			break;
			case MUX:
			// MUX and CLAIM fold in indices 1, 2 and 3 in order.
			case CLAIM: result = (prime * (prime * (prime * result + variables[1].getIndex())
									+ variables[2].getIndex())) + variables[3].getIndex();
						break;
		}
		return result;
	}

	/**
	 * Operands are compared by reference, and variables[0] is never compared. The objects must
	 * also share the class and the operator.
	 */
	@Override
	public boolean reuseEquals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		IntConstraint other = (IntConstraint)obj;
		if (operator != other.operator) {
			return false;
		}
		switch (operator) {
			case ADD: 
			case MUL:
			case MIN:
			case MAX:
			case XOR:
			case AND:
			// For commutative operators the operand pair may match in the same or the swapped
			// order, so ADD(r, a, b) and ADD(s, b, a) are reusable for each other.
			case OR:    if (variables[1] == other.variables[1] && variables[2] == other.variables[2])
							return true;
						if (variables[1] == other.variables[2] && variables[2] == other.variables[1])
							return true;
						return false;
			case SUB:
			case DIV:
			case MOD:
			case POW:
			case SL:
			case SR: 	
			case SELECT: 
			case UREV:
			case RANGE: if (variables[1] == other.variables[1] && variables[2] == other.variables[2])
							return true;
						return false;
			case NEG:
			case ABS:
			case SGN:
			case NOT:
			case LNOT:
			case UXOR:
			case UOR:
			case UAND: if (variables[1] == other.variables[1])
							return true;
						return false;
			case MUX:
			case CLAIM: if (variables[1] == other.variables[1] && variables[2] == other.variables[2] 
							&& variables[3] == other.variables[3])
							return true;
						return false;
			// Every Operator constant has a case above, so this default is not reached by the
			// current enum.
			default: return false; 
		}
	}
}
