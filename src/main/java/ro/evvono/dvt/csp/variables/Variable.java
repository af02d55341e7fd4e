package ro.evvono.dvt.csp.variables;

import java.math.BigInteger;
import java.util.Random;

import ro.evvono.dvt.csp.solver.Model;

/**
 * Basic solvable variable
 * <p>
 * A variable is part of a model, and must be associated with a model. When creating a {@link Variable} instance, the
 * model parameter has to be passed.
 * <p>
 * A {@link Variable} is a container of an {@link IDomain}.
 */
public class Variable {

    protected final Model model;
    protected String name;
    private IDomain domain;
    private boolean modified;
    private boolean nonRandom;
    private boolean disabled;
    private boolean discreteAllowed;
    private boolean constant;
    private int index;
    protected IRandomDelegate randomDelegate;
    protected IDomain.SearchStrategy searchStrategy;
    public int contradictionScore;

    /**
     * Sets every field before model.add(this), so the model sees a fully set-up variable.
     */
    public Variable(Model model, IDomain domain, String name) {
        this.model = model;
        this.domain = domain;
        // A compound variable starts out modified.
        this.modified = this instanceof CompoundVariable;
        this.name = name;
        this.nonRandom = false;
        this.discreteAllowed = true;
        this.searchStrategy = IDomain.SearchStrategy.SUBDOMAIN_FIRST;
        this.index = -1;
        // An anonymous, non-compound variable that already holds a single value is a constant.
        // isInstantiated() needs a non-null domain here.
        if (name == null && !(this instanceof CompoundVariable) && isInstantiated()) {
            setConstant(true);
        }
        if (model != null) {
            model.add(this);
        }
    }

    /**
     * (Re)set the name of the current variable
     *
     * @param name the new name for the variable
     */
    public void setName(String name) {
        this.name = name;
        // Naming a variable clears its constant flag. Passing null marks it constant even when it
        // is not instantiated.
        this.setConstant(name == null);
    }

    protected Model checkModel(Model model) {
        if (model != this.model) {
            throw new UnsupportedOperationException("Variables defined in different models not supported");
        }
        return model;
    }

    public int nofBits() {
        return -1;
    }

    public void setNofBits(int n) {
    }

    public boolean isSigned() {
        return false;
    }

    public void setSigned(boolean signed) {
    }

    /**
     * Set the search strategy to specify how the next search value is picked in the interval of bounds of the
     * domain in order to favor different values.
     *
     * @param searchStrategy the different search strategy as specified in the {@link IDomain.SearchStrategy}
     */
    public void setSearchStrategy(IDomain.SearchStrategy searchStrategy) {
        this.searchStrategy = searchStrategy;
    }

    /**
     * Mark this variable as constant
     *
     * @param constant - true if constant, false otherwise
     */
    @SuppressWarnings("unchecked")
    public <T extends Variable> T setConstant(boolean constant) {
        this.constant = constant;
        return (T) this;
    }

    /**
     * Check if the variable is constant
     *
     * @return - true if constant, false otherwise
     */
    public boolean isConstant() {
        return constant;
    }

    /**
     * Set a reference number to this variable (used for name disambiguation)
     *
     * @param index - the index
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Retrieve the index of this variable
     *
     * @return - the index of this variable
     */
    public int getIndex() {
        return index;
    }

    public void setNonRandom(boolean nonRandom) {
        this.nonRandom = nonRandom;
    }

    public boolean isNonRandom() {
        // Constants always count as non-random.
        return this.nonRandom | this.constant;
    }

    /**
     * Accessor for variable name
     *
     * @return - the name of the variable
     */
    public String getName() {
        if (name == null) {
            // Generated names use index, which stays -1 until setIndex is called.
            return (constant ? "____cst_" : "____var_") + index;
        } else {
            return name;
        }
    }

    /**
     * Is the variable anonymous or not
     *
     * @return - true if the variable has no name, false otherwise
     */
    public boolean isAnonymous() {
        if (name == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Owning model accessor
     *
     * @return - model
     */
    public final Model getModel() {
        return model;
    }

    /**
     * Accessor for variable's domain
     *
     * @return - the domain of this variable.
     */

    public IDomain getDomain() {
        return domain;
    }

    /**
     * Returns the value of this variable
     *
     * @return - the integer value
     */
    public BigInteger value() {
        // An uninstantiated variable that is non-random or disabled reads as 0; any other
        // uninstantiated variable throws.
        if (isInstantiated()) {
            return domain.value();
        } else if (nonRandom || disabled) {
            return BigInteger.ZERO;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Check is the variable is instantiated
     *
     * @return - true if instantiated, false otherwise
     */
    public boolean isInstantiated() {
        return domain.size().equals(BigInteger.ONE);
    }

    /**
     * Assign a new domain to the variable's container
     *
     * @param newDom - the new domain
     */
    public void setDomain(IDomain newDom) {
        // Replaces the domain without saving state. An equal domain leaves the modified flag
        // untouched.
        if (this.domain == null || !this.domain.equals(newDom)) {
            this.domain = newDom;
            modified = true;
        }
    }

    /**
     * Update the current domain with the specified domain
     *
     * @param newDom - the new domain
     * @param state  - for logging the domain change at a certain state if backtracking is required (null otherwise)
     */
    public void updateDomain(IDomain newDom, SearchStateTracker state) {
        if (this.domain == null) {
            assignDomain(newDom, state);
        } else if (!this.domain.equals(newDom)) {
            // A single-value domain replaces the current one as given.
            if (BigInteger.ONE.equals(newDom.size())) {
                assignDomain(newDom, state);
            } else if (this.domain instanceof BitDomain && newDom instanceof BitDomain) {
                ((BitDomain) newDom).intersectWith((BitDomain) this.domain);
                assignDomain(newDom, state);
            } else if (this.domain instanceof BitDomain) {
                // When the intersection stays a BitDomain, the recursive call takes the
                // single-value or BitDomain-pair branch. Otherwise newDom replaces the current
                // domain as given, not the intersection.
                IDomain d = this.domain.intersect(newDom);
                if (d instanceof BitDomain) {
                    this.updateDomain(d, state);
                } else {
                    assignDomain(newDom, state);
                }
            } else if (newDom instanceof BitDomain) {
                assignDomain(newDom, state);
            } else {
                assignDomain(newDom, state);
            }
        }
    }

    private void assignDomain(IDomain newDom, SearchStateTracker state) {
        if (state != null) {
            // The old domain must be saved before it is overwritten, so that backtracking can
            // restore it.
            state.saveDomain(this);
        }
        this.domain = newDom;
        this.modified = true;
    }

    /**
     * Is the variable modified or not
     *
     * @return - true if modified, false otherwise
     */
    public boolean isModified() {
        return modified;
    }

    /**
     * Set the modified flag
     *
     * @param modified - the flag
     */
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    @Override
    public String toString() {
        if (domain == null) {
            return getName();
        }
        return getName() + " : " + domain.toString();
    }

    public boolean isDisabled() {
        return this.disabled;
    }

    public void disable() {
        this.disabled = true;
    }

    public BigInteger randomCandidate(Random random, SearchStateTracker state) {
        if (domain.isEmpty()) {
            throw new UnsupportedOperationException();
        }

        if (randomDelegate != null) {
            try {
                // A RestorableDelegate serves one call only. The finally unwraps it even when the
                // call throws.
                return randomDelegate.randomCandidate(domain, searchStrategy, random, state);
            } finally {
                if (randomDelegate instanceof RestorableDelegate) {
                    randomDelegate = ((RestorableDelegate) randomDelegate).unwrap();
                }
            }
        } else if (searchStrategy == IDomain.SearchStrategy.LOWER_BOUND) {
            return domain.getLowerBound();
        } else if (searchStrategy == IDomain.SearchStrategy.UPPER_BOUND) {
            return domain.getUpperBound();
        } else {
            return domain.randomCandidate(searchStrategy, random);
        }
    }

    public IRandomDelegate getRandomCandidateDelegate() {
        return randomDelegate;
    }

    public void setDiscreteAllowed(boolean discreteAllowed) {
        this.discreteAllowed = discreteAllowed;
    }

    public boolean isDiscreteAllowed() {
        if (this.discreteAllowed) {
            // Throws ClassCastException when the domain is not an IntDomain. Both the variable
            // flag and the domain must allow it.
            IntDomain d = (IntDomain) this.domain;
            if (d.isDiscreteAllowed()) {
                return true;
            }
        }
        return false;
    }

    public void setRandomCandidateDelegate(IRandomDelegate randomDelegate) {
        this.randomDelegate = randomDelegate;
    }

    public interface RestorableDelegate extends IRandomDelegate {
        IRandomDelegate unwrap();
    }
}
