/*
 * Bundles several constraints into one unit. Its variable list is the concatenation of the
 * members' variables, with duplicates kept. Posting, unposting, propagation and the modified flag
 * are forwarded to each member in array order.
 */
package ro.evvono.dvt.csp.constraints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.variables.SearchStateTracker;
import ro.evvono.dvt.csp.variables.Variable;

/**
 * Associates several constraint into a package that can be manipulated as a single unit.
 */
public class ListConstraint extends AbstractConstraint {

    /**
     * The members; getConstraints hands out this same array, so changes to it reach the bundle.
     */
    private AbstractConstraint[] constraints;

    public ListConstraint(Model model, AbstractConstraint[] constraints) {
        super(model, collectVariables(constraints));
        this.constraints = constraints;
    }

    private static Variable[] collectVariables(AbstractConstraint[] constraints) {
        // The initial capacity assumes two variables per member; larger members simply grow the
        // list.
        List<Variable> vars = new ArrayList<Variable>(constraints.length * 2);
        for (AbstractConstraint constraint : constraints) {
            Collections.addAll(vars, constraint.variables);
        }
        return vars.toArray(new Variable[vars.size()]);
    }

    @Override
    public AbstractConstraint getReifConstraint() {
        return null;
    }

    @Override
    public boolean propagate(SearchStateTracker trk) {
        // Members propagate in array order, and the first failure stops the rest.
        for (AbstractConstraint constraint : constraints) {
            if (!constraint.propagate(trk)) return false;
        }
        return true;
    }

    @Override
    public void unpost() {
        // The bundle is withdrawn before its members, whereas post does the reverse and posts the
        // members first.
        super.unpost();
        for (AbstractConstraint constraint : constraints) {
            constraint.unpost();
        }
    }

    @Override
    public AbstractConstraint post() {
        // The value returned by each member's post is not kept; the bundle keeps the original
        // member objects.
        for (AbstractConstraint constraint : constraints) {
            constraint.post();
        }
        return super.post();
    }

    public AbstractConstraint[] getConstraints() {
        return constraints;
    }

    @Override
    public boolean isModified() {
        for (AbstractConstraint constraint : constraints) {
            // The bundle counts as modified when any member is, while setModified sets every
            // member but not the bundle itself.
            if (constraint.isModified()) return true;
        }
        return false;
    }

    @Override
    public void setModified(boolean value) {
        for (AbstractConstraint constraint : constraints) {
            constraint.setModified(value);
        }
    }

    @Override
    public String toString() {
        return Arrays.toString(constraints);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Combines the base hash with the members' hashes in their array order.
        result = prime * result + Arrays.hashCode(constraints);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        ListConstraint other = (ListConstraint) obj;
        if (!Arrays.equals(constraints, other.constraints)) return false;
        return true;
    }

}
