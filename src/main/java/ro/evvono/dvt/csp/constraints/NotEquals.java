/*
 * Enforces that two variables take different values. Once one side is instantiated, its value is
 * removed from the other side's domain, and once both are instantiated they are simply compared.
 * reify unposts this plain form and posts a reified constraint over [boolean, x, y]. That
 * constraint sets the boolean to 1 when the values must differ and to 0 when they are equal, or,
 * once the boolean is fixed, runs this constraint's propagate or its Equals negation. As in
 * CompoundEquals, reifConstraint and reifVariable are set together by reify and cleared together
 * by unpostReifConstraint, and post throws while they are set.
 */
package ro.evvono.dvt.csp.constraints;

import java.math.BigInteger;
import java.util.Arrays;

import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.variables.IDomain;
import ro.evvono.dvt.csp.variables.IntDomain;
import ro.evvono.dvt.csp.variables.ReifBoolVariable;
import ro.evvono.dvt.csp.variables.SearchStateTracker;
import ro.evvono.dvt.csp.variables.Variable;

/**
 * The regular not-equal.
 */
public class NotEquals extends AbstractConstraint {

    private AbstractConstraint reifConstraint;
    private ReifBoolVariable reifVariable;

    public static AbstractConstraint create(Model model, Variable var1, Variable var2) {
        return new NotEquals(model, new Variable[]{var1, var2}).post();
    }

    protected NotEquals(Model model, Variable[] variables) {
        super(model, variables);
    }

    @Override
    public AbstractConstraint getReifConstraint() {
        return reifConstraint;
    }

    @Override
    public boolean propagate(SearchStateTracker trk) {
        if (variables[0] == variables[1]) {
            // special case: (not(x = x)), unravel to false
            return false;
        }

        final boolean inst0 = variables[0].isInstantiated();
        final boolean inst1 = variables[1].isInstantiated();

        if (inst0 && inst1) {
            // just verification
            return !variables[0].value().equals(variables[1].value());
        }

        // The both-instantiated case has already returned, so at most one of the next two branches
        // runs and an early return inside either skips nothing. Example: x = 3 and y in {1..5}
        // leave y in {1,2,4,5}; if y's domain lacks 3, nothing changes.
        if (inst0) {
            IDomain remainingDom, dom = variables[1].getDomain();
            if (!dom.contains(variables[0].value())) {
                return true;
            }
            remainingDom = dom.remove(variables[0].value());
            variables[1].updateDomain(remainingDom, trk);
        }
        if (inst1) {
            IDomain remainingDom, dom = variables[0].getDomain();
            if (!dom.contains(variables[1].value())) {
                return true;
            }
            remainingDom = dom.remove(variables[1].value());
            variables[0].updateDomain(remainingDom, trk);
        }
        return true;
    }

    @Override
    protected AbstractConstraint getNegation() {
        // The negation is an Equals over the same operands with its default flag set to false.
        return new Equals(model, false, variables);
    }

    /**
     * @param desiredValue if <code>TRUE</code> return whether the resulted value will be <code>TRUE</code>,
     *                     if <code>FALSE</code> return whether the resulted value will be <code>FALSE</code>
     * @return whether, by calling <code>reify()</code>, the resulted
     * reified variable will have always the value desiredValue
     */
    @Override
    public boolean isAlways(boolean desiredValue) {
        // x != x is never true, so the boolean is known to be 0. Otherwise the outcome is known
        // only when both sides are instantiated; for example, 2 and 5 give true when desiredValue
        // is true.
        if (variables[0] == variables[1]) {
            return !desiredValue;
        }
        if (variables[0].isInstantiated() && variables[1].isInstantiated()) {
            return !variables[0].value().equals(variables[1].value()) == desiredValue;
        }
        return false;
    }

    @Override
    public AbstractConstraint post() {
        // Re-posting the plain form is refused while a reified form exists.
        if (reifConstraint != null) {
            throw new UnsupportedOperationException();
        }
        return super.post();
    }

    @Override
    public void unpostReifConstraint() {
        // Drops the reified constraint and its boolean from the model, so the next reify starts
        // over.
        if (reifConstraint == null) return;
        reifConstraint.unpost();
        model.removeVariable(reifVariable);
        reifConstraint = null;
        reifVariable = null;
    }

    @Override
    public ReifBoolVariable reify() {
        if (reifVariable != null) {
            return reifVariable;
        }
        // The plain form is withdrawn, and the boolean is fixed in advance when isAlways already
        // knows the answer.
        unpost();
        reifVariable = new ReifBoolVariable(model, this);
        if (isAlways(true)) {
            reifVariable.setDomain(new IntDomain(BigInteger.ONE));
        } else if (isAlways(false)) {
            reifVariable.setDomain(new IntDomain(BigInteger.ZERO));
        }

        // Here variables is [boolean, x, y], which shifts the operands to indexes 1 and 2; all
        // three domains are cast to IntDomain.
        reifConstraint = new ReifiedConstraint(model, this, new Variable[]{reifVariable, variables[0], variables[1]}) {
            @Override
            public boolean propagate(SearchStateTracker trk) {
                IntDomain dom0 = (IntDomain) variables[0].getDomain();
                IntDomain dom1 = (IntDomain) variables[1].getDomain();
                IntDomain dom2 = (IntDomain) variables[2].getDomain();
                boolean inst0 = variables[0].isInstantiated();

                if (variables[1] == variables[2]) {
                    // special case: not(x = x) is always false
                    if (!dom0.contains(BigInteger.ZERO)) {
                        return false;
                    }
                    variables[0].updateDomain(new IntDomain(BigInteger.ZERO), trk);
                    return true;
                }

                // A fixed boolean turns this into a plain constraint: 1 applies not-equal, and 0
                // applies the Equals negation.
                if (inst0) {
                    if (dom0.value().equals(BigInteger.ONE)) {
                        return NotEquals.this.propagate(trk);
                    }
                    return NotEquals.this.getNegation().propagate(trk);
                }

                boolean inst1 = variables[1].isInstantiated();
                boolean inst2 = variables[2].isInstantiated();
                // Without a fixed boolean, the operands are narrowed with IntDomain.discrete when
                // discrete domains are allowed: an instantiated side passes its value, and a
                // discrete side passes its whole domain.
                if (inst2 && !inst1 && variables[1].isDiscreteAllowed()) {
                    if (dom1.contains(variables[2].value())) {
                        dom1 = dom1.discrete(variables[2].value(), false);
                    }
                    variables[1].updateDomain(dom1, trk);
                }
                if (inst1 && !inst2 && variables[2].isDiscreteAllowed()) {
                    if (dom2.contains(variables[1].value())) {
                        dom2 = dom2.discrete(variables[1].value(), false);
                    }
                    variables[2].updateDomain(dom2, trk);
                }
                if (!inst1 && !inst2 && variables[1].isDiscreteAllowed() && variables[2].isDiscreteAllowed()) {
                    if (dom2.isDiscrete()) {
                        dom1 = dom1.discrete(dom2);
                        variables[1].updateDomain(dom1, trk);
                    }
                    if (dom1.isDiscrete()) {
                        dom2 = dom2.discrete(dom1);
                        variables[2].updateDomain(dom2, trk);
                    }
                }
                if (inst1 && inst2) {
                    // Example: x = 4 and y = 4 give 0, while x = 4 and y = 6 give 1; the boolean
                    // must still allow that value, or propagation fails.
                    BigInteger newVal = dom1.value().equals(dom2.value()) ? BigInteger.ZERO : BigInteger.ONE;
                    if (!dom0.contains(newVal)) {
                        return false;
                    }
                    variables[0].updateDomain(new IntDomain(newVal), trk);
                    return true;
                }
                // Disjoint domains such as {1,2} and {5,6} can never be equal, which forces the
                // boolean to 1.
                if (dom1.intersect(dom2).isEmpty()) {
                    // the value 0 is not allowed for dom[0]
                    if (!dom0.contains(BigInteger.ONE)) {
                        return false;
                    }
                    variables[0].updateDomain(new IntDomain(BigInteger.ONE), trk);
                }
                return true;
            }

            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder(variables[0].toString()).append(" = NE(");
                sb.append(formatVariables(1, variables)).append(')');
                return sb.toString();
            }
        };
        // The constraint returned by post is the one kept.
        reifConstraint = reifConstraint.post();
        return reifVariable;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Sums both operand hashes, so NE(a, b) and NE(b, a) hash alike, which matches equals.
        result = prime * result + variables[0].hashCode() + variables[1].hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        AbstractConstraint other = (AbstractConstraint) obj;
        // Operands may appear in either order.
        if ((variables[0].equals(other.variables[0]) && variables[1].equals(other.variables[1])) ||
                (variables[0].equals(other.variables[1]) && variables[1].equals(other.variables[0]))) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("NE(");
        sb.append(formatVariables(variables)).append(')');
        return (isDisabled() ? "[disabled] " : "") + sb.toString();
    }

    @Override
    public boolean reuseEquals(Object obj) {
        // Unlike equals, operand order matters here, so NE(a, b) and NE(b, a) do not match.
        if (obj.getClass() != this.getClass()) {
            return false;
        }

        NotEquals other = (NotEquals) obj;
        return Arrays.equals(variables, other.variables);
    }

}
