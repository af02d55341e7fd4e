/*
 * Enforces that two compound variables match field by field. For every key of the first compound
 * that the second also holds, leaf variables are narrowed to their common domain, and nested
 * compounds are compared recursively. create builds the constraint, fills the cached flat list of
 * leaf variables, and posts it. reify unposts the plain form and posts in its place a reified
 * constraint over [boolean, first compound, second compound]. That constraint drives the boolean
 * from the leaves or, once the boolean is fixed, delegates to this constraint's propagate or to
 * its negation. reifConstraint and reifVariable are set together by reify and cleared together by
 * unpostReifConstraint, and post refuses to run while a reified form exists.
 */
package ro.evvono.dvt.csp.constraints;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.variables.CompoundVariable;
import ro.evvono.dvt.csp.variables.IDomain;
import ro.evvono.dvt.csp.variables.IntDomain;
import ro.evvono.dvt.csp.variables.ReifBoolVariable;
import ro.evvono.dvt.csp.variables.SearchStateTracker;
import ro.evvono.dvt.csp.variables.Variable;

/**
 * Checks the equality/difference between two compound variables.
 */
public class CompoundEquals extends AbstractConstraint {

    /**
     * Set only by reify and cleared by unpostReifConstraint; while it is non-null, post throws.
     */
    private AbstractConstraint reifConstraint;
    private ReifBoolVariable reifVariable;

    /**
     * Lazily built flat list of the leaf variables of both compounds, with the first compound's
     * leaves before the second's; it is filled once and then reused.
     */
    private Variable[] allVariables;
    private boolean defaultFlag;

    public static AbstractConstraint create(Model model, boolean defaultFlag, CompoundVariable var1, CompoundVariable var2) {
        CompoundEquals ee = new CompoundEquals(model, defaultFlag, new Variable[]{var1, var2});
        // Fills the allVariables cache before posting, so the flat list already exists when the
        // constraint is posted.
        ee.getAllVariables();
        return ee.post();
    }

    protected CompoundEquals(Model model, boolean defaultFlag, Variable[] variables) {
        super(model, variables);
        this.defaultFlag = defaultFlag;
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
     * Returns all variables for this constraint, if any of its variables is a compound,
     * also collects the variables from those compound variables.
     */
    @Override
    public Variable[] getAllVariables() {
        // Cached after the first call; later calls return the same array.
        if (allVariables != null) {
            return allVariables;
        }
        List<Variable> result = new ArrayList<Variable>();
        collectVariables(result);
        allVariables = result.toArray(new Variable[result.size()]);
        return allVariables;
    }

    /**
     * Appends the leaves of the first compound, then those of the second; both operands must be
     * CompoundVariable or the casts throw ClassCastException.
     */
    protected void collectVariables(List<Variable> result) {
        ((CompoundVariable) variables[0]).collectVariables(result);
        ((CompoundVariable) variables[1]).collectVariables(result);
    }

    @Override
    public boolean propagate(SearchStateTracker trk) {
        return propagateCompound(trk, (CompoundVariable) variables[0], (CompoundVariable) variables[1]);
    }

    /**
     * Returns false when the two compounds cannot be equal; otherwise it narrows the shared fields
     * and returns true.
     */
    private boolean propagateCompound(SearchStateTracker trk, CompoundVariable cVar1, CompoundVariable cVar2) {
        if (cVar1 == cVar2) {
            // being the same objects, things will always match
            return true;
        }
        // Size is compared only when either side asks for it; without that check, fields present
        // on one side only are ignored. Example: {a:x, b:y} against {a:z} with no size check
        // compares x and z only.
        if ((cVar1.isCheckSize || cVar2.isCheckSize) && cVar1.variables.size() != cVar2.variables.size()) {
            return false;
        }

        // Iterates over the first compound's keys; a key missing from the second yields null and
        // is skipped, and the first failing field stops the loop.
        for (Map.Entry<?, Variable> entry : cVar1.variables.entrySet()) {
            Variable var1 = entry.getValue();
            Variable var2 = cVar2.variables.get(entry.getKey());

            if (var2 != null && !propagateVariables(trk, var1, var2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Leaf case: distinct leaves both take their domain intersection, while compound pairs
     * recurse.
     */
    private boolean propagateVariables(SearchStateTracker trk, Variable var1, Variable var2) {
        if (var1 == var2) {
            // same thing; always true
            return true;
        }

        if (var1 instanceof CompoundVariable && var2 instanceof CompoundVariable) {
            // same structure, just recurse deeper
            return propagateCompound(trk, (CompoundVariable) var1, (CompoundVariable) var2);
        }

        if (var1 instanceof CompoundVariable || var2 instanceof CompoundVariable) {
            // this is a mismatch, e.g it's not an equality case
            throw new UnsupportedOperationException();
        }

        // Example: domains {1..5} and {3..8} intersect to {3..5}, which both variables then take;
        // disjoint domains make this field, and so the whole constraint, fail.
        IDomain remainingDom = var1.getDomain().intersect(var2.getDomain());
        if (remainingDom.isEmpty()) {
            return false;
        }
        var1.updateDomain(remainingDom, trk);
        var2.updateDomain(remainingDom, trk);
        return true;
    }

    @Override
    protected AbstractConstraint getNegation() {
        return new CompoundEqualConstraint(model, variables);
    }

    /**
     * @param desiredValue if <code>TRUE</code> return whether the resulted value will be <code>TRUE</code>,
     *                     if <code>FALSE</code> return whether the resulted value will be <code>FALSE</code>
     * @return whether, by calling <code>reify()</code>, the resulted
     * reified variable will have always the value desiredValue
     */
    @Override
    public boolean isAlways(boolean desiredValue) {
        // Only identical operands decide the outcome in advance, making the reified boolean always
        // 1; instantiated leaves are not examined, so any other pair returns false for both
        // desired values.
        if (variables[0] == variables[1]) {
            return desiredValue;
        }
        return false;
    }

    @Override
    public AbstractConstraint post() {
        // A reified form replaces the plain one, so posting the plain form while a reified form
        // exists is rejected.
        if (reifConstraint != null) {
            throw new UnsupportedOperationException();
        }
        return super.post();
    }

    @Override
    public void unpostReifConstraint() {
        // Removes the reified constraint and its boolean from the model and clears both fields, so
        // a later reify builds them anew.
        if (reifConstraint == null) return;
        reifConstraint.unpost();
        model.removeVariable(reifVariable);
        reifConstraint = null;
        reifVariable = null;
    }

    @Override
    public ReifBoolVariable reify() {
        // Repeated calls return the same boolean.
        if (reifVariable != null) {
            return reifVariable;
        }
        // The plain constraint is withdrawn first, because its truth is now carried by the
        // boolean.
        unpost();
        reifVariable = new ReifBoolVariable(model, this);
        if (isAlways(true)) {
            reifVariable.setDomain(new IntDomain(BigInteger.ONE));
        } else if (isAlways(false)) {
            reifVariable.setDomain(new IntDomain(BigInteger.ZERO));
        }

        // Inside the anonymous class, variables is [boolean, first compound, second compound], so
        // the compounds sit at indexes 1 and 2.
        reifConstraint = new ReifiedConstraint(model, this, new Variable[]{reifVariable, variables[0], variables[1]}) {
            private Variable[] allVariables;

            @Override
            public Variable[] getAllVariables() {
                // A separate cache that holds the boolean first, then the leaves of both compounds
                // in the outer order.
                if (allVariables != null) {
                    return allVariables;
                }
                List<Variable> result = new ArrayList<Variable>();
                result.add(CompoundEquals.this.reifVariable);
                CompoundEquals.this.collectVariables(result);
                allVariables = result.toArray(new Variable[result.size()]);
                return allVariables;
            }

            @Override
            public boolean propagate(SearchStateTracker trk) {
                return propagateCompound(trk, (CompoundVariable) variables[1], (CompoundVariable) variables[2]);
            }

            private boolean propagateCompound(SearchStateTracker trk, CompoundVariable cVar1, CompoundVariable cVar2) {
                // Under a size check, unequal sizes force the boolean to 0, and propagation fails
                // if 0 is no longer allowed.
                if ((cVar1.isCheckSize || cVar2.isCheckSize) && cVar1.variables.size() != cVar2.variables.size()) {
                    // compounds of different sizes never match
                    if (!((IntDomain) variables[0].getDomain()).contains(BigInteger.ZERO)) {
                        return false;
                    }
                    variables[0].updateDomain(new IntDomain(BigInteger.ZERO), trk);
                    return true;
                }
                // Each shared field gets the boolean-aware handling below; as in the plain form,
                // keys missing from the second compound are skipped.
                for (Map.Entry<?, Variable> entry : cVar1.variables.entrySet()) {
                    Variable var1 = entry.getValue();
                    Variable var2 = cVar2.variables.get(entry.getKey());

                    if (var2 != null && !propagateReified(trk, variables[0], var1, var2)) {
                        return false;
                    }
                }

                return true;
            }

            // Works on one pair of fields, with boolIntVar being variables[0]; leaf domains are
            // cast to IntDomain, so other domain kinds raise ClassCastException.
            private boolean propagateReified(SearchStateTracker trk, Variable boolIntVar, Variable var1, Variable var2) {
                IntDomain boolDom = (IntDomain) boolIntVar.getDomain();
                boolean boolInst = boolIntVar.isInstantiated();

                // Identical fields alone do not set the boolean: the negation is propagated first,
                // and only when that fails is the boolean forced to 1.
                if (var1 == var2) {
                    // same thing; true when all the other fields match too
                    if (CompoundEquals.this.getNegation().propagate(trk)) {
                        return true;
                    }
                    if (!boolDom.contains(BigInteger.ONE)) {
                        return false;
                    }
                    boolIntVar.updateDomain(new IntDomain(BigInteger.ONE), trk);
                    return true;
                }

                // Once the boolean is fixed, the whole structure is handed over: a value of 1 runs
                // the outer constraint's propagate on both compounds, and 0 runs the negation's
                // propagate.
                if (boolInst) {
                    if (boolDom.value().equals(BigInteger.ONE)) {
                        return CompoundEquals.this.propagate(trk);
                    }
                    return CompoundEquals.this.getNegation().propagate(trk);
                }

                if (var1 instanceof CompoundVariable && var2 instanceof CompoundVariable) {
                    // same structure, just recurse deeper
                    return propagateCompound(trk, (CompoundVariable) var1, (CompoundVariable) var2);
                }

                if (var1 instanceof CompoundVariable || var2 instanceof CompoundVariable) {
                    // this is a mismatch, e.g it's not an equality case
                    throw new UnsupportedOperationException();
                }

                // Narrowing through IntDomain.discrete is tried only when the variables allow
                // discrete domains: an instantiated side feeds its value to the other, and a
                // discrete side feeds its whole domain.
                IntDomain dom1 = (IntDomain) var1.getDomain();
                IntDomain dom2 = (IntDomain) var2.getDomain();
                boolean inst1 = var1.isInstantiated();
                boolean inst2 = var2.isInstantiated();
                if (inst2 && !inst1 && var1.isDiscreteAllowed()) {
                    if (dom1.contains(var2.value())) {
                        dom1 = dom1.discrete(var2.value(), false);
                    }
                    var1.updateDomain(dom1, trk);
                }
                if (inst1 && !inst2 && var2.isDiscreteAllowed()) {
                    if (dom2.contains(var1.value())) {
                        dom2 = dom2.discrete(var1.value(), false);
                    }
                    var2.updateDomain(dom2, trk);
                }
                if (!inst1 && !inst2 && var1.isDiscreteAllowed() && var2.isDiscreteAllowed()) {
                    if (dom2.isDiscrete()) {
                        dom1 = dom1.discrete(dom2);
                        var1.updateDomain(dom1, trk);
                    }
                    if (dom1.isDiscrete()) {
                        dom2 = dom2.discrete(dom1);
                        var2.updateDomain(dom2, trk);
                    }
                }
                if (inst1 && inst2) {
                    // Example: leaves 7 and 9 give 0, which the boolean takes if its domain is
                    // {0,1}; with domain {1}, propagation fails. Equal leaves give 1 but try the
                    // negation first, as identical fields do.
                    BigInteger newVal = dom1.value().equals(dom2.value()) ? BigInteger.ONE : BigInteger.ZERO;
                    // a matching field decides only when all the other fields match too
                    if (newVal.equals(BigInteger.ONE) && CompoundEquals.this.getNegation().propagate(trk)) {
                        return true;
                    }
                    if (!boolDom.contains(newVal)) {
                        return false;
                    }
                    if (!boolInst) {
                        boolIntVar.updateDomain(new IntDomain(newVal), trk);
                    }
                    return true;
                }
                // Leaves that share no value can never match, so the boolean goes to 0; for
                // example, {1,2} against {5,6}.
                if (dom1.intersect(dom2).isEmpty()) {
                    // the value 1 is not allowed for boolIntVar
                    if (!boolDom.contains(BigInteger.ZERO)) {
                        return false;
                    }
                    boolIntVar.updateDomain(new IntDomain(BigInteger.ZERO), trk);
                }
                return true;
            }

            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder(variables[0].getName()).append(" = EQ(");
                sb.append(formatVariables(1, variables)).append(')');
                return sb.toString();
            }
        };
        // The constraint returned by post is the one kept, and its variable cache is filled right
        // after.
        reifConstraint = reifConstraint.post();
        reifConstraint.getAllVariables();
        return reifVariable;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The operand hashes are summed without regard to order, so swapped operands hash alike,
        // which matches equals.
        result = prime * result + variables[0].hashCode() + variables[1].hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Only an object of exactly the same class can compare equal.
        if (getClass() != obj.getClass()) return false;
        AbstractConstraint other = (AbstractConstraint) obj;
        // Operands may appear in either order, so EQ(a, b) equals EQ(b, a).
        if ((variables[0].equals(other.variables[0]) && variables[1].equals(other.variables[1])) ||
                (variables[0].equals(other.variables[1]) && variables[1].equals(other.variables[0]))) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("EQ(");
        sb.append(formatVariables(variables)).append(')');
        // Disabled constraints get a [disabled] prefix.
        return (isDisabled() ? "[disabled] " : "") + sb.toString();
    }

}
