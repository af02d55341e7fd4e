package ro.evvono.dvt.csp.variables;

import java.math.BigInteger;
import java.util.Random;

import ro.evvono.dvt.csp.constraints.AbstractConstraint;
import ro.evvono.dvt.csp.solver.Model;

/**
 * String variables are represented internally as IntVariables.
 *
 */
public class StrVariable extends IntVariable {

    /**
     * Creates a new String variable. The variable's domain is unbounded, therefor any other string can get assigned
     * to this variable
     *
     * @param model - the model this variable is part of.
     * @param name  - the name of this variable
     */
    public StrVariable(Model model, String name) {
        super(model, false, 32, IntDomain.UNBOUNDED_DOMAIN, name);
    }

    /**
     * Creates a new String variable whose domain is the given value.
     *
     * @param model - the model this variable is part of.
     * @param value - initial value of the variable
     * @param name  - the name of this variable
     */
    public StrVariable(Model model, String value, String name) {
        // The string is stored as the integer the model maps it to; getValue maps it back.
        super(model, false, 32, model.strValueAsInt(value), name);
    }

    /**
     * Creates a new String variable whose domain is made up of the given values.
     *
     * @param model  - the model this variable is part of.
     * @param values - array of values which makes up a domain set
     * @param name   - the name of this variable
     */
    public StrVariable(Model model, String[] values, String name) {
        super(model, false, 1073741823, model.strValueAsInt(values), name);
    }

    /**
     * Return value of current variable
     *
     * @return - the string value of the variable, or null if it is not instantiated
     */
    public String getValue() {
        // Returns null until the domain holds exactly one value.
        Model model = getModel();
        if (isInstantiated()) {
            return model.intValueAsStr(getDomain().value());
        }
        return null;
    }

    /**
     * Set variable to a specified string value
     *
     * @param value - the string value
     */
    public void setValue(String value) {
        // Uses setDomain, so nothing is saved to a SearchStateTracker for backtracking.
        BigInteger intVal = getModel().strValueAsInt(value);
        setDomain(new IntDomain(intVal));
    }

    @Override
    public BigInteger randomCandidate(Random random, SearchStateTracker state) {
        IDomain domain = getDomain();
        if (domain.isEmpty()) {
            throw new UnsupportedOperationException();
        }
        // Identity check: only the shared UNBOUNDED_DOMAIN instance qualifies, not an equal copy.
        if (domain == IntDomain.UNBOUNDED_DOMAIN) {
            Model model = this.getModel();
            if (model.stringVariableMappingSize() > 0) {
                // Keeps the candidate out of 0 through stringVariableMappingSize() - 1. For
                // example, a size of 3 excludes 0..2.
                domain = domain.remove(BigInteger.ZERO, BigInteger.valueOf(model.stringVariableMappingSize() - 1L));
            }
        }
        return domain.randomCandidate(searchStrategy, random);
    }

    @Override
    public IntVariable sr(IntVariable x) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IntVariable sl(IntVariable x) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IntVariable sign() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IntVariable or(IntVariable x) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IntVariable not() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IntVariable xor(IntVariable x) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IntVariable and(IntVariable x) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IntVariable neg() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IntVariable abs() {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractConstraint gt(IntVariable x) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractConstraint ge(IntVariable x) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractConstraint lt(IntVariable x) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractConstraint le(IntVariable x) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IntVariable pow(IntVariable x) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IntVariable div(IntVariable x) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IntVariable mul(IntVariable x) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IntVariable mod(IntVariable x) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IntVariable min(IntVariable x) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IntVariable max(IntVariable x) {
        throw new UnsupportedOperationException();
    }
}
