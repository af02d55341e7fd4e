package ro.evvono.dvt.csp.variables;

import ro.evvono.dvt.csp.constraints.AbstractConstraint;
import ro.evvono.dvt.csp.solver.Model;

// A variable that tracks a posted constraint until the point in generation when it needs to be
// decomposed into the main constraint expression
public class ReifBoolVariable extends BoolVariable {
    private AbstractConstraint constraint;

    public ReifBoolVariable(Model model) {
        super(model);
        setNonRandom(true);
    }

    public ReifBoolVariable(Model model, AbstractConstraint tracked) {
        super(model);
        constraint = tracked;
        setNonRandom(true);
    }

    /**
     * The reified form must be unposted before the constraint is posted again. This needs a
     * tracked constraint, so with the model-only constructor it throws NullPointerException.
     */
    public AbstractConstraint decompose() {
        constraint.unpostReifConstraint();
        constraint.post();
        return constraint;
    }

    @Override
    public String getName() {
        // Unnamed instances get a name built from their index.
        if(name == null)
            return "____rif_" + super.getIndex();
        return super.getName();
    }

    public AbstractConstraint getConstraint() {
        return constraint;
    }
}
