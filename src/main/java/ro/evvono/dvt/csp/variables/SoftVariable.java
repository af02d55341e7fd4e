package ro.evvono.dvt.csp.variables;

import java.math.BigInteger;
import java.util.Random;

import ro.evvono.dvt.csp.solver.Model;

/**
 * Variable used internally by soft constraints.
 *
 */
public class SoftVariable extends IntVariable {

    /**
     * Creates a new soft variable and marks the model as having soft constraints.
     *
     * @param model - source model
     */
    public SoftVariable(Model model) {
        // The domain is {0, 1}.
        super(model, false, 1, new IntDomain(BigInteger.ZERO, BigInteger.ONE), null);
        model.setHasSoftConstraints(true);
    }

    public int nofBits() {
        return 1;
    }

    public String getName() {
        return "____sft_" + getIndex();
    }

    @Override
    public BigInteger randomCandidate(Random random, SearchStateTracker state) {
        IDomain domain = getDomain();
        if (domain.isEmpty()) {
            throw new UnsupportedOperationException();
        } else if (domain.contains(BigInteger.ONE)) {
            return BigInteger.ONE;
        } else {
            return BigInteger.ZERO;
        }
    }
}
