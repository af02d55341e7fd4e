/*
 * Represents a variable whose value is 0 or 1 and gives its logic operators results that are new
 * variables tied to it by an IntConstraint. Each operator fills a constraint's variable array with
 * a null result in slot 0 and the operands after it. It then asks the model for an equivalent
 * constraint through getReusableConstraint. If one is found, that constraint's slot-0 variable is
 * returned and nothing is posted. Otherwise a fresh result variable is put into slot 0 and the
 * constraint is posted.
 */
package ro.evvono.dvt.csp.variables;

import java.math.BigInteger;

import ro.evvono.dvt.csp.constraints.IntConstraint;
import ro.evvono.dvt.csp.solver.Model;

/**
 * Specialization of IntVariable constrained to values 0 and 1
 */
public class BoolVariable extends IntVariable {

	protected static final IntDomain oneDomain = new IntDomain(BigInteger.ONE);
	protected static final IntDomain zeroDomain = new IntDomain(BigInteger.ZERO);
	protected static final IntDomain zeroOneDomain = new IntDomain(BigInteger.ZERO, BigInteger.ONE);

	/**
	 * @param model
	 *            the model to attach
	 */
	public BoolVariable(Model model) {
		// Unsigned, 1 bit wide, with the range 0 to 1.
		super(model, false, 1 , BigInteger.ZERO, BigInteger.ONE);
	}

	/**
	 * @param model
	 *            the model to attach
	 * @param name
	 *            the name to assign
	 */
	public BoolVariable(Model model, String name) {
		super(model, false, 1, BigInteger.ZERO, BigInteger.ONE, name);
	}

	/**
	 * The domain holds only the given value, so the variable is fixed from creation.
	 */
	public BoolVariable(Model model, BigInteger value, String name) {
		super(model, false, 1, new IntDomain(value), name);
	}

	public BoolVariable(Model model, BigInteger value) {
		super(model, false, 1, new IntDomain(value), null);
	}

	/**
	 * Takes a caller-built domain as it is, for narrower boolean domains.
	 */
	protected BoolVariable(Model model, IntDomain domain) {
		super(model, false, 1, domain, null);
	}

	@Override
	public IntVariable or(IntVariable v) {
		// An operand that is not a BoolVariable falls back to the general integer OR.
		if (!(v instanceof BoolVariable)) {
			return super.or(v);
		}
		// The constraint is built in the model returned by checkModel on the operand, given this
		// variable's model.
		Model m = v.checkModel(getModel());

		IntConstraint c = new IntConstraint(m, IntConstraint.Operator.OR, new Variable[] { null, this, v });
		// The lookup runs while slot 0 is still null, so a match depends only on the operator and
		// operands. The earlier result is then shared instead of adding a duplicate constraint.
		IntConstraint old = (IntConstraint) m.getReusableConstraint(c);
		if (old != null) {
			return (IntVariable) old.getVariables()[0];
		}

		BoolVariable r = new BoolVariable(m);
		// Slot 0 is filled only after the lookup misses, and must be set before post so the
		// constraint sees its output.
		c.getVariables()[0] = r;

		c.post();
		return r;
	}

	@Override
	public IntVariable and(IntVariable v) {
		if (!(v instanceof BoolVariable)) {
			return super.and(v);
		}

		Model m = v.checkModel(getModel());

		IntConstraint c = new IntConstraint(m, IntConstraint.Operator.AND, new Variable[] { null, this, v });
		IntConstraint old = (IntConstraint) m.getReusableConstraint(c);
		if (old != null) {
			return (IntVariable) old.getVariables()[0];
		}

		BoolVariable r = new BoolVariable(m);
		c.getVariables()[0] = r;

		c.post();
		return r;
	}

	@Override
	public IntVariable mux(IntVariable v0, IntVariable v1) {
		// This variable is the selector; v0 and v1 may be any integer variables, so there is no
		// BoolVariable check here.
		Model m = v0.checkModel(getModel());

		IntConstraint c = new IntConstraint(m, IntConstraint.Operator.MUX, new Variable[] { null, this, v0, v1 });
		IntConstraint old = (IntConstraint) m.getReusableConstraint(c);
		if (old != null) {
			return (IntVariable) old.getVariables()[0];
		}

		setNonRandom(false);
		// The result can take any value of either branch, so its domain is the union of both
		// domains.
		IntDomain merged = (IntDomain) v0.getDomain().merge(v1.getDomain());
		// The result is signed if either branch is signed and as wide as the wider one. For
		// example, an unsigned 4-bit v0 and a signed 8-bit v1 give a signed 8-bit result.
		IntVariable r = new IntVariable(m, v0.isSigned() | v1.isSigned(), Math.max(v0.nofBits(), v1.nofBits()), merged, null);
		c.getVariables()[0] = r;

		c.post();
		return r;
	}

	@Override
	public IntVariable xor(IntVariable v) {
		if (!(v instanceof BoolVariable)) {
			return super.xor(v);
		}
		Model m = v.checkModel(getModel());

		IntConstraint c = new IntConstraint(m, IntConstraint.Operator.XOR, new Variable[] { null, this, v });
		IntConstraint old = (IntConstraint) m.getReusableConstraint(c);
		if (old != null) {
			return (IntVariable) old.getVariables()[0];
		}

		BoolVariable r = new BoolVariable(m);
		c.getVariables()[0] = r;

		c.post();
		return r;
	}

	@Override
	public IntVariable not() {
		Model m = getModel();
		// XOR with the constant 1 flips the bit: 0 becomes 1 and 1 becomes 0.
		IntVariable one = IntVariable.create(m, false, 1, BigInteger.ONE);

		IntConstraint c = new IntConstraint(m, IntConstraint.Operator.XOR, new Variable[] { null, this, one });
		IntConstraint old = (IntConstraint) m.getReusableConstraint(c);
		if (old != null) {
			return (IntVariable) old.getVariables()[0];
		}

		BoolVariable r = new BoolVariable(m);
		c.getVariables()[0] = r;

		c.post();
		return r;
	}

	@Override
	public IntVariable uand() {
		Model m = getModel();
		// The reduction runs over a single bit, so the result is again a boolean variable.
		IntConstraint c = new IntConstraint(m, IntConstraint.Operator.UAND, new Variable[] { null, this });
		IntConstraint old = (IntConstraint) m.getReusableConstraint(c);
		if (old != null) {
			return (IntVariable) old.getVariables()[0];
		}
		BoolVariable r = new BoolVariable(m);
		c.getVariables()[0] = r;

		c.post();
		return r;
	}

	@Override
	public IntVariable uor() {
		Model m = getModel();
		IntConstraint c = new IntConstraint(m, IntConstraint.Operator.UOR, new Variable[] { null, this });
		IntConstraint old = (IntConstraint) m.getReusableConstraint(c);
		if (old != null) {
			return (IntVariable) old.getVariables()[0];
		}

		BoolVariable r = new BoolVariable(m);
		c.getVariables()[0] = r;

		c.post();
		return r;
	}

	@Override
	public IntVariable uxor() {
		Model m = getModel();
		IntConstraint c = new IntConstraint(m, IntConstraint.Operator.UXOR, new Variable[] { null, this });
		IntConstraint old = (IntConstraint) m.getReusableConstraint(c);
		if (old != null) {
			return (IntVariable) old.getVariables()[0];
		}

		BoolVariable r = new BoolVariable(m);
		c.getVariables()[0] = r;

		c.post();
		return r;
	}

}
