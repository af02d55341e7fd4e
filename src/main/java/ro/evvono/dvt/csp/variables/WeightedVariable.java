/*
 * Variable whose value is an index into a weight array, over the domain 0 to length - 1. A random
 * candidate is drawn with probability in proportion to the weights of the indices still in the
 * domain. A random delegate or a bound strategy, when present, is used before the weights. Empty
 * weights fall back to the plain domain draw, and a zero total returns DistConstraint.NONE.
 */
package ro.evvono.dvt.csp.variables;

import java.math.BigInteger;
import java.util.Random;

import ro.evvono.dvt.csp.constraints.DistConstraint;
import ro.evvono.dvt.csp.solver.Model;

/**
 * Variable used internally by distribution constraints using weighted values (dist operator based).
 *
 */
public class WeightedVariable extends IntVariable {

    /**
     * Weight of each index; index i is a candidate only while the domain contains i.
     */
    private BigInteger[] weights;

    /**
     * Creates a new distribution weighted variable for distributed values.
     *
     * @param model - source model
     */
    public WeightedVariable(Model model, BigInteger[] weights) {
        super(model, false, 1, new IntDomain(BigInteger.ZERO, BigInteger.valueOf(weights.length - 1L)), null);
        this.weights = weights;
    }

    public String getName() {
        return "____dst_" + getIndex();
    }

    public int nofBits() {
        return 1;
    }

    @Override
    public BigInteger randomCandidate(Random random, SearchStateTracker state) {
        IDomain domain = getDomain();
        if (domain.isEmpty()) {
            throw new UnsupportedOperationException();
        }
        if (randomDelegate != null) {
            try {
                return randomDelegate.randomCandidate(domain, searchStrategy, random, state);
            } finally {
                // A restorable delegate serves one draw and is then unwrapped, even if the draw
                // throws.
                if (randomDelegate instanceof RestorableDelegate) {
                    randomDelegate = ((RestorableDelegate) randomDelegate).unwrap();
                }
            }
        } else if (searchStrategy == IDomain.SearchStrategy.LOWER_BOUND) {
            return domain.getLowerBound();
        } else if (searchStrategy == IDomain.SearchStrategy.UPPER_BOUND) {
            return domain.getUpperBound();
        } else if (weights.length == 0) {
            return domain.randomCandidate(searchStrategy, random);
        } else {
            // Sums the weights of the surviving indices. For example, weights {1, 3, 0, 2} with
            // domain {0, 1, 3} give alloc = 6.
            BigInteger alloc = BigInteger.ZERO;
            for (int i = 0; i < weights.length; i++) {
                BigInteger x = BigInteger.valueOf(i);
                if (domain.contains(x)) {
                    alloc = alloc.add(weights[i]);
                }
            }
            if (alloc.signum() == 0) {
                return DistConstraint.NONE;
            }
            // Walks the surviving indices, adding their weights, and returns the first index whose
            // running total exceeds the draw. With the example above, a draw of 0 gives 0, 1 to 3
            // give 1, and 4 or 5 give 3.
            BigInteger rand = IntDomain.nextInt(random, alloc);
            BigInteger tmp = BigInteger.ZERO;
            for (int i = 0; i < weights.length; i++) {
                BigInteger x = BigInteger.valueOf(i);
                if (domain.contains(x)) {
                    tmp = tmp.add(weights[i]);
                    if (rand.compareTo(tmp) < 0) {
                        return x;
                    }
                }
            }
            throw new UnsupportedOperationException();
        }
    }

}
