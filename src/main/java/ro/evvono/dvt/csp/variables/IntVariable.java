/*
 * Defines a bounded-width integer variable for a constraint model and the builder methods that
 * turn operations on it into posted constraints. Each arithmetic, bitwise or reduction method
 * follows one sequence: build an IntConstraint whose slot 0 is still null, ask the Model for a
 * reusable equivalent, and return that constraint's slot-0 variable if one exists. Otherwise it
 * creates a result variable sized from the operand widths, stores it in slot 0, posts the
 * constraint and returns it. Relation methods return constraints from factory classes instead of
 * result variables. Ordering requests are forwarded to the Model by variable name.
 */
package ro.evvono.dvt.csp.variables;

import java.math.BigInteger;

import ro.evvono.dvt.csp.constraints.AbstractConstraint;
import ro.evvono.dvt.csp.constraints.Equals;
import ro.evvono.dvt.csp.constraints.InsideConstraint;
import ro.evvono.dvt.csp.constraints.IntConstraint;
import ro.evvono.dvt.csp.constraints.LessEquals;
import ro.evvono.dvt.csp.constraints.LessThan;
import ro.evvono.dvt.csp.constraints.Method;
import ro.evvono.dvt.csp.constraints.NotEquals;
import ro.evvono.dvt.csp.solver.Model;

public class IntVariable extends Variable {
    /**
     * Whether values are read as signed; combined with bitWidth to size the domain in the
     * width-only constructor.
     */
    private boolean signed;
	/**
	 * Declared width in bits; Integer.MAX_VALUE marks an unbounded width and makes the width-only
	 * constructor skip all domain computation.
	 */
	private int bitWidth;

    /**
     * Starts every result variable with IntDomain.UNBOUNDED_DOMAIN and no name, then narrows the
     * domain only when the width exceeds IntDomain.INTEGER_NOF_BITS.
     */
    public IntVariable(Model model, boolean signed, int width) {
		this(model, signed, width, IntDomain.UNBOUNDED_DOMAIN, null);
		// if wider than 4096 bits, constrain it to a smaller range
		// also, if bitWidth is Integer.MAX_VALUE - do not attempt any domain computation
		if(width < Integer.MAX_VALUE) {
			// A signed variable gets one extra bit before the limit check and bound computation.
			int w = signed ? width + 1 : width;
			if(w > IntDomain.INTEGER_NOF_BITS) {
				// For w bits the bounds are max = 2^w - 1 and min = -(max + 1) = -2^w, so w = 70
				// gives [-2^70, 2^70 - 1].
				BigInteger max = BigInteger.ONE.shiftLeft(w).subtract(BigInteger.ONE);
				BigInteger min = max.add(BigInteger.ONE).negate();
				setDomain(new IntDomain(min, max));
			}
		}
	}

	/**
	 * Primary constructor; every other constructor reaches this one. It stores the sign and width
	 * without checking them against the given domain.
	 */
	public IntVariable(Model model, boolean signed, int width, IntDomain domain, String name) {
		super(model, domain, name);
        this.signed = signed;
		this.bitWidth = width;
    }

	@Override
	public int nofBits() {
		return bitWidth;
	}

	@Override
	public boolean isSigned() {
		return signed;
	}

	/**
	 * Changes only the flag; a domain computed from the old sign at construction is not
	 * recomputed.
	 */
	@Override
	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	/**
	 * Changes only the stored width; the existing domain stays as it was.
	 */
	@Override
	public void setNofBits(int bits) {
		this.bitWidth = bits;
	}

	/**
	 * A width that overflows an int is an unbounded one.
	 */
	private static int widthOf(long bits) {
		// Clamps a long width to Integer.MAX_VALUE. The clamped value makes the width-only
		// constructor skip domain computation, so an overflowing width yields an unbounded
		// variable.
		return (int) Math.min(bits, Integer.MAX_VALUE);
	}

	/**
	 * Returns a constant through the Model's cache, so the Model decides whether an earlier
	 * constant with the same sign, width and value is handed back.
	 */
	public static IntVariable create(Model model, boolean signed, int nofBits, BigInteger value) {
		return model.getCachedConstant(signed, nofBits, value);
	}

	/**
	 * Builds a single-value domain and marks the variable constant after the domain is set.
	 */
	public IntVariable(Model model, boolean signed, int nofBits, BigInteger value, String name) {
		this(model, signed, nofBits, new IntDomain(value), name);
		setConstant(true);
	}

    public IntVariable(Model model, boolean signed, int nofBits, BigInteger[] values, String name) {
		this(model, signed, nofBits, new IntDomain(values), name);
	}

	/**
	 * Same as the named range constructor, with a null name.
	 */
	public IntVariable(Model model, boolean signed, int nofBits, BigInteger lo, BigInteger hi) {
		this(model, signed, nofBits, lo, hi, null);
	}

    public IntVariable(Model model, boolean signed, int nofBits, BigInteger lo, BigInteger hi, String name) {
		this(model, signed, nofBits, new IntDomain(lo, hi), name);
	}

    // ----------------- Variable level constraints -------------------------
    public IntVariable add(IntVariable var) {
        // checkModel is called on the argument with this variable's model, and the model it
        // returns is used for the constraint and the result.
        Model m = var.checkModel(getModel());
        IntConstraint c = new IntConstraint(m, IntConstraint.Operator.ADD, null, this, var);
        // When the model returns an equivalent constraint, its existing result in slot 0 is
        // returned and no new variable is created.
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
        // The sum is one bit wider than the wider operand and signed if either operand is, so
        // 8-bit plus 12-bit gives 13 bits. The long addition lets Integer.MAX_VALUE + 1 clamp
        // instead of wrapping.
        IntVariable added = new IntVariable(m, signed | var.signed, widthOf(Math.max(bitWidth, var.nofBits()) + 1L));
        // Slot 0 must hold the result before post(), since it was null when the reuse lookup ran.
        c.getVariables()[0] = added;
        c.post();
        return added;
    }

	public IntVariable sub(IntVariable var) {
		Model m = var.checkModel(getModel());
		IntConstraint c = new IntConstraint(m, IntConstraint.Operator.SUB, null, this, var);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
        // Sized like add: max width plus one bit, clamped by widthOf.
        IntVariable subtracted = new IntVariable(m, signed | var.signed, widthOf(Math.max(bitWidth, var.nofBits()) + 1L));
        c.getVariables()[0] = subtracted;
        c.post();
        return subtracted;
	}

	public IntVariable mul(IntVariable var) {
		Model m = var.checkModel(getModel());
		IntConstraint c = new IntConstraint(m, IntConstraint.Operator.MUL, null, this, var);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
        // A product needs the sum of the widths, so 8 by 16 bits gives 24. Casting to long keeps a
        // huge sum from wrapping before widthOf clamps it.
        IntVariable multiplied = new IntVariable(m, signed | var.signed, widthOf((long) bitWidth + var.nofBits()));
		c.getVariables()[0] = multiplied;
        c.post();
		return multiplied;
	}

	public IntVariable div(IntVariable var) {
		Model m = var.checkModel(getModel());
		IntConstraint c = new IntConstraint(m, IntConstraint.Operator.DIV, null, this, var);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
        // The quotient keeps this variable's width regardless of the divisor's width.
        IntVariable divided = new IntVariable(m, signed | var.signed, bitWidth);
		c.getVariables()[0] = divided;
		c.post();
		return divided;
	}

	public IntVariable max(IntVariable var) {
		Model m = var.checkModel(getModel());
		IntConstraint c = new IntConstraint(m, IntConstraint.Operator.MAX, null, this, var);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
        // The larger of two values fits in the wider operand's width.
        IntVariable max = new IntVariable(m, signed | var.signed, Math.max(bitWidth, var.nofBits()));
        c.getVariables()[0] = max;
        c.post();
        return max;
	}

	public IntVariable min(IntVariable var) {
		Model m = var.checkModel(getModel());
		IntConstraint c = new IntConstraint(m, IntConstraint.Operator.MIN, null, this, var);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
        IntVariable min = new IntVariable(m, signed | var.signed, Math.max(bitWidth, var.nofBits()));
        c.getVariables()[0] = min;
        c.post();
		return min;
	}

	public IntVariable mod(IntVariable var) {
		Model m = var.checkModel(getModel());
		IntConstraint c = new IntConstraint(m, IntConstraint.Operator.MOD, null, this, var);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
		// The remainder is given the wider of the two operand widths.
		IntVariable mod = new IntVariable(m, signed | var.signed, Math.max(bitWidth, var.nofBits()));
		c.getVariables()[0] = mod;
		c.post();
		return mod;
	}

	public IntVariable pow(IntVariable var) {
		Model m = var.checkModel(getModel());
		IntConstraint c = new IntConstraint(m, IntConstraint.Operator.POW, null, this, var);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
		// The width is this width shifted left by the exponent's width, with the shift capped at
		// 32: 8 bits to a 4-bit power gives 8 << 4 = 128. A 40-bit exponent shifts by 32, and
		// widthOf clamps the result to Integer.MAX_VALUE (unbounded).
		IntVariable pow = new IntVariable(m, signed | var.signed, widthOf((long) bitWidth << Math.min(var.nofBits(), 32)));
		c.getVariables()[0] = pow;
		c.post();
		return pow;
	}

	/**
	 * Unary operator: the constraint has only this variable as an operand, so no model check is
	 * needed.
	 */
	public IntVariable neg() {
		Model m = getModel();
		IntConstraint c = new IntConstraint(m, IntConstraint.Operator.NEG, null, this);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
        // Negation adds one bit and keeps this variable's sign.
        IntVariable neg = new IntVariable(m, signed, widthOf(bitWidth + 1L));
		c.getVariables()[0] = neg;
		c.post();
		return neg;
	}

	public IntVariable abs() {
		Model m = getModel();
		IntConstraint c = new IntConstraint(m, IntConstraint.Operator.ABS, null, this);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
        // The absolute value is always unsigned and one bit wider than the operand.
        IntVariable abs = new IntVariable(m, false, widthOf(bitWidth + 1L));
        c.getVariables()[0] = abs;
        c.post();
		return abs;
	}

	public IntVariable sign() {
		Model m = getModel();
		IntConstraint c = new IntConstraint(m, IntConstraint.Operator.SGN, null, this);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
		// The sign result is stored in an unsigned 1-bit variable.
		IntVariable sign = new IntVariable(m, false, 1);
		c.getVariables()[0] = sign;
		c.post();
		return sign;
	}

    public AbstractConstraint dsbl() {
        Model m = getModel();
        // Returns a Disable constraint built on this variable without posting it.
        return new Disable(m, this);
    }

    public AbstractConstraint dflt(IntVariable var) {
        Model m = var.checkModel(getModel());
        // Same factory as eq but with the flag set to true; eq passes false.
        return Equals.create(m, true, this, var);
    }
    // ------------------------ Relations -------------------------------------
    public AbstractConstraint eq(IntVariable var) {
        Model m = var.checkModel(getModel());
        return Equals.create(m, false, this, var);
    }

	public AbstractConstraint ne(IntVariable var) {
		Model m = var.checkModel(getModel());
		return NotEquals.create(m, this, var);
	}

	public AbstractConstraint le(IntVariable var) {
		Model m = var.checkModel(getModel());
		return LessEquals.create(m, this, var);
	}

	public AbstractConstraint lt(IntVariable var) {
		Model m = var.checkModel(getModel());
		return LessThan.create(m, this, var);
	}

	/**
	 * Implemented as le with the operands swapped: a.ge(b) builds b <= a.
	 */
	public AbstractConstraint ge(IntVariable var) {
		Model m = var.checkModel(getModel());
		return LessEquals.create(m, var, this);
	}

	/**
	 * Implemented as lt with the operands swapped: a.gt(b) builds b < a.
	 */
	public AbstractConstraint gt(IntVariable var) {
		Model m = var.checkModel(getModel());
        return LessThan.create(m, var, this);
    }

    // ----------------------- Set operation ----------------------------------
    public AbstractConstraint in(Variable... variables) {
		// The model comes only from this variable; the listed variables are passed through without
		// a model check.
		Model m = getModel();
		return InsideConstraint.create(m, this, variables);
	}

	public AbstractConstraint call(String name, Method.IMethodExecutor executor, Variable... variables) {
		Model m = getModel();
		// This variable is passed to Method.create as its own argument, apart from the variables
		// array.
		return Method.create(m, name, executor, this, variables);
	}

    //-------------------- Bitwise operations ------------------------------
    public IntVariable or(IntVariable var) {
        Model m = var.checkModel(getModel());
        IntConstraint c = new IntConstraint(m, IntConstraint.Operator.OR, null, this, var);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
        // The OR and AND results take the wider operand's width and are signed if either operand
        // is.
        IntVariable or = new IntVariable(m, signed | var.signed, Math.max(bitWidth, var.nofBits()));
        c.getVariables()[0] = or;
        c.post();
        return or;
    }

    public IntVariable and(IntVariable var) {
        Model m = var.checkModel(getModel());
        IntConstraint c = new IntConstraint(m, IntConstraint.Operator.AND, null, this, var);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
        IntVariable and = new IntVariable(m, signed | var.signed, Math.max(bitWidth, var.nofBits()));
        c.getVariables()[0] = and;
        c.post();
        return and;
    }

    public IntVariable mux(IntVariable if1, IntVariable if0) {
        throw new UnsupportedOperationException();
    }

    public IntVariable xor(IntVariable var) {
        Model m = var.checkModel(getModel());
        IntConstraint c = new IntConstraint(m, IntConstraint.Operator.XOR, null, this, var);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
        IntVariable xor = new IntVariable(m, signed || var.signed, Math.max(bitWidth, var.nofBits()));
        c.getVariables()[0] = xor;
        c.post();
        return xor;
    }

    /**
     * Logical negation produces a BoolVariable, returned through the IntVariable return type.
     */
    public IntVariable lnot() {
        Model m = getModel();
        IntConstraint c = new IntConstraint(m, IntConstraint.Operator.LNOT, null, this);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (BoolVariable) existing.getVariables()[0];
        BoolVariable z = new BoolVariable(m);
        c.getVariables()[0] = z;
        c.post();
        return z;
    }

    public IntVariable not() {
		Model m = getModel();
		// Signed operands use the dedicated NOT operator, while unsigned ones are rewritten as an
		// XOR.
		if (signed) {
			IntConstraint c = new IntConstraint(m, IntConstraint.Operator.NOT, null, this);
			IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
			if (existing != null)
				return (IntVariable) existing.getVariables()[0];
			IntVariable z = new IntVariable(m, signed, bitWidth);
			c.getVariables()[0] = z;
			c.post();
			return z;
		}
		// unsigned bitwise invert is like xor with a full-bits-one constant
		BigInteger mask = BigInteger.ONE.shiftLeft(bitWidth).subtract(BigInteger.ONE);
		// The mask constant goes through the model's constant cache, so repeated calls on the same
		// width can produce equivalent XOR constraints that the reuse lookup can match.
		IntVariable maskVar = IntVariable.create(m, signed, bitWidth, mask);
		IntConstraint c = new IntConstraint(m, IntConstraint.Operator.XOR, null, this, maskVar);
		IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
		if (existing != null)
			return (IntVariable) existing.getVariables()[0];
		IntVariable z = new IntVariable(m, signed, bitWidth);
		c.getVariables()[0] = z;
		c.post();
		return z;
    }

    public IntVariable urev(int window) {
        Model m = getModel();
        // The window size becomes a signed 32-bit constant, so it can act as the second operand
        // and take part in the reuse lookup.
        IntVariable var = create(m, true, 32, BigInteger.valueOf(window));
        IntConstraint c = new IntConstraint(m, IntConstraint.Operator.UREV, null, this, var);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
        // The reversed result is window bits wide and keeps this variable's sign.
        IntVariable reversed = new IntVariable(m, signed, window);
        c.getVariables()[0] = reversed;
        c.post();
        return reversed;
    }

    /**
     * The reductions (uand, uor and uxor) each collapse all bits to one BoolVariable result.
     */
    public IntVariable uand() {
        Model m = getModel();
        IntConstraint c = new IntConstraint(m, IntConstraint.Operator.UAND, null, this);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
        BoolVariable z = new BoolVariable(m);
        c.getVariables()[0] = z;
        c.post();
        return z;
    }

    public IntVariable uor() {
        Model m = getModel();
        IntConstraint c = new IntConstraint(m, IntConstraint.Operator.UOR, null, this);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
        BoolVariable z = new BoolVariable(m);
        c.getVariables()[0] = z;
        c.post();
        return z;
    }

    public IntVariable uxor() {
        Model m = getModel();
        IntConstraint c = new IntConstraint(m, IntConstraint.Operator.UXOR, null, this);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
        BoolVariable z = new BoolVariable(m);
        c.getVariables()[0] = z;
        c.post();
        return z;
    }

    public IntVariable sl(IntVariable lane) {
        Model m = lane.checkModel(getModel());
        IntConstraint c = new IntConstraint(m, IntConstraint.Operator.SL, null, this, lane);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
        // Shifts keep this variable's width and sign; the shift amount does not change the result
        // size.
        IntVariable l = new IntVariable(m, signed, bitWidth);
        c.getVariables()[0] = l;
        c.post();
        return l;
    }

    public IntVariable sr(IntVariable lane) {
        Model m = lane.checkModel(getModel());
        IntConstraint c = new IntConstraint(m, IntConstraint.Operator.SR, null, this, lane);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
        IntVariable l = new IntVariable(m, signed, bitWidth);
        c.getVariables()[0] = l;
        c.post();
        return l;
    }

    public IntVariable select(IntVariable bit) {
        Model m = bit.checkModel(getModel());
        IntConstraint c = new IntConstraint(m, IntConstraint.Operator.SELECT, null, this, bit);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
        // Selecting a single bit yields a BoolVariable.
        BoolVariable b = new BoolVariable(m);
        c.getVariables()[0] = b;
        c.post();
        return b;
    }

    public IntVariable range(int hi, int lo) {
        // The bounds are packed as a constant, unsigned, 1024-bit variable whose domain is [lo,
        // hi], giving the constraint a second operand.
        IntVariable bounds = new IntVariable(model, false, 1024, BigInteger.valueOf(lo), BigInteger.valueOf(hi)).setConstant(true);
        IntConstraint c = new IntConstraint(model, IntConstraint.Operator.RANGE, null, this, bounds);
        IntConstraint existing = (IntConstraint) model.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];
        // The slice width is hi - lo + 1, so range(7, 4) gives an unsigned 4-bit result.
        IntVariable z = new IntVariable(model, false, hi - lo + 1);
        c.getVariables()[0] = z;
        c.post();
        return z;
    }

    public IntVariable soft() {
        Model m = getModel();
        // Ties this variable to a fresh SoftVariable through an Equals constraint and returns the
        // reified variable from reify().
        return Equals.create(m, false, this, new SoftVariable(m)).reify();
    }

    public IntVariable claim(IntVariable id, IntVariable data) {
        // Claiming requires this variable to be disabled already; otherwise it throws before any
        // constraint is built.
        if(!isDisabled())
            throw new UnsupportedOperationException("Region variable must be disabled");
        // Both id and data are checked against this variable's model in turn.
        Model m = data.checkModel(id.checkModel(getModel()));
        IntConstraint c = new IntConstraint(m, IntConstraint.Operator.CLAIM, null, this, id, data);
        IntConstraint existing = (IntConstraint) m.getReusableConstraint(c);
        if(existing != null)
            return (IntVariable) existing.getVariables()[0];

        // Width Integer.MAX_VALUE makes the width-only constructor skip domain computation,
        // leaving the result unbounded.
        IntVariable ret = new IntVariable(m, signed, Integer.MAX_VALUE);
        c.getVariables()[0] = ret;
        c.post();
        return ret;
    }

    // requests an order in which this variable is solved before var
    public void solveBefore(Variable var) {
        // The order is recorded by names, so both variables' getName() values identify the pair in
        // the model.
        Model m = var.checkModel(getModel());
        m.solveBefore(getName(), var.getName());
    }

    public void solveBefore(String name) {
        // The target is given only as a name, so it is not checked against any model.
        model.solveBefore(getName(), name);
    }
}
