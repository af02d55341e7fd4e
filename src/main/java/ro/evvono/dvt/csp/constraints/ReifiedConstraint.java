package ro.evvono.dvt.csp.constraints;

import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.variables.Variable;

/**
 * Class that wraps another constraint that this class is actually the
 * reification of.
 * <br/><br/>
 * <b>Important note:</b> Keep in mind that this class does not do a full override of all methods,
 * so if you need some of the methods that this class does not implement, you may need to implement
 * them.
 *
 */

public abstract class ReifiedConstraint extends AbstractConstraint {

    /**
     * The constraint this wrapper stands for; hashCode, equals and reuseEquals depend only on it.
     */
    private AbstractConstraint reifiedConstraint;

    /**
     * Creates a new reified constraint that will be posted on the CSP model given
     * as a parameter, on the variables specified, using the given constraint instance.
     *
     * @param model
     *            the CSP model on which the reified constraint will be posted
     * @param c
     *            the actual constraint whose reification is represented by this
     *            class
     * @param variables
     *            the variables to which this constraint element of the model
     */
    protected ReifiedConstraint(final Model model, final AbstractConstraint c,
                                final Variable[] variables) {
        super(model, variables);
        reifiedConstraint = c;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The wrapper's own variables, including the reification, are not hashed.
        result = prime
                * result
                + ((reifiedConstraint == null) ? 0 : reifiedConstraint
                .hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Each anonymous subclass is its own class, so wrappers from different reify
        // implementations are never equal.
        if (getClass() != obj.getClass())
            return false;
        final ReifiedConstraint other = (ReifiedConstraint) obj;
        if (reifiedConstraint == null && other.reifiedConstraint != null)
            return false;
        else if (reifiedConstraint != null
                && !reifiedConstraint.equals(other.reifiedConstraint))
            return false;
        return true;
    }

    /**
     * Method that returns the actual reified behaviour of this constraint
     * representation (normally, the class that represents the actual
     * constraint).
     *
     * @return the constraint whose reification is represented by this class
     */
    @Override
    public AbstractConstraint getConstraint() {
        return reifiedConstraint;
    }

    /**
     * This class already represents a reification, thus there is no
     * reification constraint of its own.
     *
     * @return <code>null</code>
     */
    @Override
    public AbstractConstraint getReifConstraint() {
        return null;
    }

    /**
     * Overridden method of {@link AbstractConstraint#reuseEquals(Object)} that defines
     * the specific behaviour of the reified constraints. We make a check of the underlying
     * reified constraint of for the current one and that of <code>obj</code> to check their
     * equality.
     */
    @Override
    public boolean reuseEquals(Object obj) {
        if(obj.getClass() != this.getClass()){
            return false;
        }
        // If both wrap the same instance, it is a match without delegating.
        if(this.reifiedConstraint == ((ReifiedConstraint)obj).reifiedConstraint){
            return true;
        }

        return this.reifiedConstraint.reuseEquals(((ReifiedConstraint)obj).reifiedConstraint);
    }

}
