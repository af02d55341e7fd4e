/*
 * Holds a constraint problem's variables and constraints in a ModelState, which can be saved and
 * restored as a unit, and gives each item an index equal to its list position. Removal swaps in
 * shared placeholders, so indexes stay stable until normalize compacts the lists. normalize
 * indexes constraints per variable, drops equalities made redundant by constants, checks the
 * posted comparisons for conflicts on a constraint graph and propagates to a fixed point. It then
 * orders the variables by constraint weight, indexed-name groups and solve-before hints, and
 * finally tries the recorded incremental values. Constants are shared through a cache, and string
 * values are translated through the supplied string mapping.
 */
package ro.evvono.dvt.csp.solver;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import ro.evvono.dvt.csp.constraints.AbstractConstraint;
import ro.evvono.dvt.csp.constraints.DistConstraint;
import ro.evvono.dvt.csp.constraints.Equals;
import ro.evvono.dvt.csp.constraints.IfThenConstraint;
import ro.evvono.dvt.csp.constraints.IntConstraint;
import ro.evvono.dvt.csp.constraints.LessEquals;
import ro.evvono.dvt.csp.constraints.LessThan;
import ro.evvono.dvt.csp.constraints.Method;
import ro.evvono.dvt.csp.constraints.NotEquals;
import ro.evvono.dvt.csp.constraints.BitVectorPropagators;
import ro.evvono.dvt.csp.constraints.ReifiedConstraint;
import ro.evvono.dvt.csp.constraints.UniqConstraint;
import ro.evvono.dvt.csp.ordering.ConstraintGraph;
import ro.evvono.dvt.csp.solver.string.IStringMapping;
import ro.evvono.dvt.csp.variables.BoolVariable;
import ro.evvono.dvt.csp.variables.IDomain;
import ro.evvono.dvt.csp.variables.IntDomain;
import ro.evvono.dvt.csp.variables.IntVariable;
import ro.evvono.dvt.csp.variables.ReifBoolVariable;
import ro.evvono.dvt.csp.variables.SearchStateTracker;
import ro.evvono.dvt.csp.variables.SoftVariable;
import ro.evvono.dvt.csp.variables.StrVariable;
import ro.evvono.dvt.csp.variables.Variable;
import ro.evvono.dvt.csp.variables.WeightedVariable;

import dynamic.lookup.ReflectiveConstantLoader;

/**
 * Model for Constraint Satisfaction Problem.
 * 
 * To solve a problem:
 * <ol>
 * <li>Add variables using {@link #add(Variable)}.
 * <li>Add constraints using {@link #post(AbstractConstraint)}.
 * <li>Use {@link #getSolver()} to return a solver for this model
 * {@link Solver}.
 * </ol>
 */
public class Model {

    static {
        // Runs once, when the class is initialized, before any Model can be built.
        ReflectiveConstantLoader.SINGLETON.loadConstant(Model.class.hashCode());
    }

    /**
     * Shared placeholder left in the variables list where a variable is removed; every check
     * compares against it by identity, and orderVariables and collectGroup also write it into the
     * slots of variables they have already moved.
     */
    protected final static Variable deletedVariable = new Variable(null, null,
            "[deleted]");
    /**
     * Placeholder left at an unposted constraint's index; it reports itself disabled and its
     * propagation always succeeds, so loops that skip disabled constraints pass over it, and
     * normalize removes it by identity.
     */
    protected final static AbstractConstraint deletedConstraint = new AbstractConstraint(
            null, null) {

        @Override
        public boolean isDisabled() {
            return true;
        }

        @Override
        public String toString() {
            return "[deleted]";
        }

        @Override
        public boolean propagate(SearchStateTracker store) {
            return true;
        }

        @Override
        public AbstractConstraint getReifConstraint() {
            return null;
        }

    };
    /**
     * The solver used for generating values for the variables.
     */
    private final Solver solver;

    /**
     * Gathers all structural model data in one object, so saveModelState and restoreModelState can
     * capture and reinstate it together.
     */
    public static class ModelState {
        /**
         * List of variables of this problem.
         */
        private final List<Variable> variables = new ArrayList<Variable>();

        /**
         * List of constraints of this problem.
         */
        private final List<AbstractConstraint> constraints = new ArrayList<AbstractConstraint>();

        /**
         * Used to cache frequently used constants so we don't create more
         * variables for them.
         */
        private final Map<ConstantKey, IntVariable> constantCache = new LinkedHashMap<ConstantKey, IntVariable>();

        /**
         * Map with the name of the variable to be generated first as key, and
         * the list of variables that have to be generated before the variable
         * in key.
         * 
         */
        private final Map<String, List<String>> solveBeforeMap = new LinkedHashMap<String, List<String>>();

        /**
         * Keep a list of constraints per variable.
         */
        private final ConstraintIndex variableConstraints = new ConstraintIndex();

        /**
         * Expanders registered through addForeachExpander; they are saved and restored with the
         * rest of the state.
         */
        private final List<IForeachExpander> foreachExpanders = new ArrayList<IForeachExpander>();

        /**
         * Builds new collections that hold the same Variable, constraint and expander objects, so
         * their own fields, such as indexes and domains, are not part of the copy. The
         * solve-before lists and the per-variable constraint sets are rebuilt, so later additions
         * made through either the copy or this state do not show up in the other.
         */
        public ModelState copy() {
            ModelState r = new ModelState();
            r.variables.addAll(variables);
            r.constraints.addAll(constraints);
            r.constantCache.putAll(constantCache);
            for (Map.Entry<String, List<String>> entry : solveBeforeMap.entrySet()) {
                r.solveBeforeMap.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
            }
            for (Map.Entry<Variable, Set<AbstractConstraint>> entry : variableConstraints.constraintsByVariable.entrySet()) {
                for (AbstractConstraint constraint : entry.getValue()) {
                    r.variableConstraints.addConstraint(entry.getKey(), constraint);
                }
            }
            r.foreachExpanders.addAll(foreachExpanders);
            return r;
        }

        public void restore(ModelState state) {
            // keep the saved state apart from the later changes
            state = state.copy();
            // Contents are replaced in place, so lists handed out earlier by getVariables or
            // getConstraints see the restored data.
            variables.clear();
            variables.addAll(state.variables);
            constraints.clear();
            constraints.addAll(state.constraints);
            constantCache.clear();
            constantCache.putAll(state.constantCache);
            solveBeforeMap.clear();
            solveBeforeMap.putAll(state.solveBeforeMap);
            variableConstraints.constraintsByVariable.clear();
            variableConstraints.constraintsByVariable.putAll(state.variableConstraints.constraintsByVariable);
            foreachExpanders.clear();
            foreachExpanders.addAll(state.foreachExpanders);
        }
    }

    /**
     * Final, so restore copies into this object rather than replacing it.
     */
    private final ModelState state = new ModelState();

    /**
     * Mapping between strings and integer values.
     */
    private IStringMapping stringMapping;

    /**
     * Preferred values by variable name, created on the first setIncrementalValue call; a later
     * value for the same name replaces the earlier one, and normalize tries them last.
     */
    private Map<String, BigInteger> incrementalValues;

    /**
     * Only set through setHasSoftConstraints; nothing here derives it from the variables.
     */
    private boolean softConstraints;

    /**
     * Set by promoteVariable once the depth passed to it exceeds 5; nothing in this class clears
     * it.
     */
    private boolean fastConvergence;

    /**
     * The solver is built once, here, with this model, and every getSolver call returns that same
     * instance.
     */
    public Model(BooleanSupplier interruptSupplier, IStringMapping stringMapping) {
        this.stringMapping = stringMapping;
        solver = new Solver(this, interruptSupplier);
    }    

    /**
     * Returns a copy, so later changes to this model do not alter the saved state.
     */
    public ModelState saveModelState() {
        return state.copy();
    }

    public void restoreModelState(ModelState state) {
        this.state.restore(state);
    }

    public Solver getSolver() {
        return solver;
    }

    public boolean hasSoftConstraints() {
        return softConstraints;
    }

    public boolean hasForeachExpanders() {
        return !state.foreachExpanders.isEmpty();
    }

    public List<IForeachExpander> getForeachExpanders() {
        return state.foreachExpanders;
    }

    public void clearForeachExpanders() {
        state.foreachExpanders.clear();
    }

    public void addForeachExpander(IForeachExpander foreachExpander) {
        state.foreachExpanders.add(foreachExpander);
    }

    public void setHasSoftConstraints(boolean hasSoftConstraints) {
        this.softConstraints = hasSoftConstraints;
    }

    /**
     * Add a variable to the model.
     * 
     * @param var
     *            The variable to be added.
     * @return Returns the variable added.
     */
    public Variable add(Variable var) {

        // A non-negative index is taken as proof that the variable was already added, so add
        // accepts only variables whose index is still negative.
        if (var.getIndex() >= 0) {
            // a variable can be added only once
            throw new UnsupportedOperationException();
        }
        // The index equals the list position; removeVariable relies on this to find the slot, and
        // normalize and the ordering steps renumber the variables to keep it true.
        var.setIndex(state.variables.size());
        state.variables.add(var);
        return var;
    }

    /**
     * Unlike add, nothing rejects a constraint posted twice; it would appear twice in the list and
     * keep only the later index.
     */
    public AbstractConstraint post(AbstractConstraint c) {
        c.setIndex(state.constraints.size());
        state.constraints.add(c);
        c.setPosted(true);
        return c;
    }

    /**
     * The slot is found through the constraint's own index, so that index must still equal its
     * position in the list.
     */
    public void unpost(AbstractConstraint constraint) {
        constraint.setPosted(false);
        // keep a placeholder at the same index, so the indexes of the other
        // constraints remain valid
        state.constraints.set(constraint.getIndex(), deletedConstraint);
    }

    /**
     * Returns the live list, including any placeholders until normalize removes them.
     */
    public List<Variable> getVariables() {
        return state.variables;
    }

    /**
     * Same slot rule as unpost: the variable's index must equal its current position, and the slot
     * keeps the placeholder until normalize removes it.
     */
    public void removeVariable(Variable var) {
        if ((var != null) && state.variables != null) {
            state.variables.set(var.getIndex(), deletedVariable);
        }
    }

    public List<AbstractConstraint> getConstraints() {
        return state.constraints;
    }

    /**
     * The ordinal is a list position, so a removed slot yields the placeholder variable rather
     * than null.
     */
    public Variable getVariable(int ordinal) {
        return getVariables().get(ordinal);
    }

    /**
     * Same as ifThenElse with a null else constraint.
     */
    public AbstractConstraint ifThen(AbstractConstraint pre,
            AbstractConstraint post) {
        return IfThenConstraint.create(this, pre, post, null);
    }

    public AbstractConstraint ifThenElse(AbstractConstraint pre,
            AbstractConstraint post, AbstractConstraint post2) {
        return IfThenConstraint.create(this, pre, post, post2);
    }

    public AbstractConstraint uniq(Variable[] all) {
        return UniqConstraint.create(this, all);
    }

    public AbstractConstraint dist(AbstractConstraint[] all,
            BigInteger[] weights) {
        return DistConstraint.create(this, all, weights);
    }

    /**
     * Prints each variable as name=domain, then each constraint, one per line; placeholders are
     * printed too.
     */
    @Override
    public String toString() {
        StringBuilder res = new StringBuilder("");
        for (Variable var : state.variables) {
            res.append(var.getName()).append('=').append(var.getDomain()).append('\n');
        }
        for (AbstractConstraint c : state.constraints) {
            res.append(c.toString()).append('\n');
        }
        return res.toString();
    }

    /**
     * Without a name, the IntVariable.create factory builds the variable; with a name, the named
     * constructor does.
     */
    public IntVariable intVar(String name, boolean signed, int size,
            BigInteger v) {
        if (name == null) {
            return IntVariable.create(this, signed, size, v);
        } else {
            return new IntVariable(this, signed, size, v, name);
        }
    }

    public IntVariable intVar(String name, boolean signed, int size,
            BigInteger min, BigInteger max) {
        return new IntVariable(this, signed, size, new IntDomain(min, max), name);
    }

    public IntVariable intVar(String name, boolean signed, int size,
        IntDomain domain) {
        return new IntVariable(this, signed, size, domain, name);
    }

    public IntVariable intVar(String name, boolean signed, int size,
            BigInteger[] values) {
        return new IntVariable(this, signed, size, values, name);
    }

    public IntVariable boolVar(BigInteger value) {
        // an anonymous bool
        return new BoolVariable(this, value);
    }

    public IntVariable boolVar(String name) {
        return new BoolVariable(this, name);
    }

    public IntVariable boolVar(String name, BigInteger value) {
        return new BoolVariable(this, value, name);
    }

    public StrVariable strVar(String name, String str) {
        return new StrVariable(this, str, name);
    }

    public StrVariable strVar(String name, String[] values) {
        return new StrVariable(this, values, name);
    }

    public StrVariable strVar(String name) {
        return new StrVariable(this, name);
    }

    /**
     * Linear scan that skips placeholders and returns the first match by name, or null when none
     * matches; the cast throws ClassCastException when the match is not an IntVariable, and a null
     * name throws NullPointerException.
     */
    public IntVariable getVariable(String name) {
        for (Variable var : state.variables) {
            if ((var != deletedVariable) && name.equals(var.getName())) {
                return (IntVariable) var;
            }
        }
        return null;
    }

    /**
     * Find the named variables that start with the given prefix, beginning at
     * the given offset.
     */
    private final List<Variable> variablesWithPrefix(String prefix, int offset) {
        // Plain prefix test, so prefix x returns x[0], x[1] and also xy; slots before offset and
        // anonymous variables are left out.
        List<Variable> solveFirst = new ArrayList<Variable>();
        for (int i = offset; i < state.variables.size(); i++) {
            Variable var = state.variables.get(i);
            if ((var != deletedVariable) && !var.isAnonymous()
                    && (var.getName().startsWith(prefix))) {
                solveFirst.add(var);
            }
        }
        return solveFirst;
    }

    /**
     * Rejects values too wide for the width: 5 has bitLength 3, so size 2 throws. For negative
     * values bitLength leaves out the sign bit, so -4, with bitLength 2, passes size 2.
     */
    public IntVariable getCachedConstant(boolean signed, int size,
            BigInteger value) {
        int l = value.bitLength();
        if (size < l) {
            throw new ArithmeticException("Number " + value + " of " + l
                    + " bits cannot be represented on " + size + " bits");
        }

        // Signedness and width are part of the key, so the same value at another width or
        // signedness gets its own variable.
        ConstantKey key = new ConstantKey(signed, size, value);
        IntVariable v = state.constantCache.get(key);
        if (v == null) {
            // Only an unsigned one-bit constant becomes a BoolVariable; the null cast selects the
            // constructor overload that takes a String name.
            if (signed || (size > 1)) {
                v = new IntVariable(this, signed, size, value, (String) null);
            } else {
                v = new BoolVariable(this, value);
            }

            state.constantCache.put(key, v);
        }
        return v;
    }

    /**
     * Collects the enabled constraints that report themselves modified, in list order; with
     * onlyNext it stops at the first one, which is enough for the pending-work test in
     * propagateToFixpoint. Before returning, it clears the modified flag of every variable.
     */
    protected final List<AbstractConstraint> getModifiedConstraints(
            boolean onlyNext) {
        List<AbstractConstraint> concerned = new LinkedList<AbstractConstraint>();
        for (AbstractConstraint c : state.constraints) {
            if (!c.isDisabled()) {
                if (c == deletedConstraint)
                    continue;
                if ((c.isModified())) {
                    concerned.add(c);
                    if (onlyNext) {
                        break;
                    }
                }
            }
        }
        setAllModified(false);
        // Moves instantiated constraints to the front; List.sort is stable, so each group keeps
        // its list order.
        concerned.sort((AbstractConstraint a1, AbstractConstraint a2) -> {
            if (a1.isInstantiated() && a2.isInstantiated()) {
                return 0;
            }
            if (a1.isInstantiated()) {
                return -1;
            }
            if (a2.isInstantiated()) {
                return 1;
            }
            return 0;
        });
        return concerned;
    }

    /**
     * Sets the flag on variables only; the constraints themselves are not touched.
     */
    protected final void setAllModified(boolean modified) {
        for (Variable var : state.variables) {
            var.setModified(modified);
        }
    }

    /**
     * Only variables that are not yet instantiated are marked non-random; promoteVariable never
     * picks a non-random variable to swap with or to push to the end.
     */
    public void deferEvaluation(Variable... variable) {
        for (Variable t : variable) {
            if (!t.isInstantiated()) {
                t.setNonRandom(true);
            }
        }
    }

    /**
     * Normalize the model: drop the deleted variables and constraints,
     * reindex the rest, search for conflicts, propagate to a fixed point,
     * order the variables and apply the incremental values.
     */
    protected void normalize() {

        // Remove all the variables that were marked as deleted.
        int idx = 0;
        // Compacts the list and renumbers the survivors 0..n-1 in their current order.
        for (Iterator<Variable> iter = state.variables.iterator(); iter.hasNext();) {
            Variable v = iter.next();
            if (v == deletedVariable) {
                iter.remove();
            } else {
                v.setIndex(idx++);
            }
        }

        // varcount gives each surviving constraint a running index that also counts removed
        // redundant equalities, and varindex records how many of those were removed before it.
        // With [A, E, B] where E is redundant, A gets index 0 and offset 0, E gets index 1 before
        // it is removed, and B gets index 2 and offset 1, so B's list position is its index minus
        // its offset.
        int varcount = 0;
        int varindex = 0;
        // Comparisons handed to searchConflicts, in list order.
        final List<AbstractConstraint> deferredEqualities = new ArrayList<AbstractConstraint>();
        // remove the deleted constraints
        for (Iterator<AbstractConstraint> iterator = state.constraints.iterator(); iterator.hasNext();) {
            AbstractConstraint ac = iterator.next();
            if (ac == deletedConstraint) {
                iterator.remove();
            } else {
                ac.setIndex(varcount++);
                ac.setIndexOffset(varindex);

                // Disabled constraints keep their index, but they are neither put in the
                // per-variable index nor checked for conflicts.
                if (!ac.isDisabled()) {
                    // The per-variable index uses identity sets, so a later normalize does not
                    // list a constraint twice for the same variable; a redundant equality is
                    // indexed before it is removed below.
                    for (Variable var : ac.getAllVariables()) {
                        state.variableConstraints.addConstraint(var, ac);
                    }

                    if (isRedundantEquality(ac)) {
                        // binary equality between anonymous variables, one of them
                        // constant - the constraint is no longer needed
                        iterator.remove();
                        varindex++;
                    } else {
                        //
                        // collect possibly conflicting constraints
                        //
                        if ((ac instanceof IntConstraint) && (((IntConstraint) ac).getOperator() == IntConstraint.Operator.AND)) {
                            Variable[] variables = ac.getVariables();
                            // variables[0] is read as the conjunction's result and the operands
                            // start at position 1; an AND that is not fixed to 1 contributes
                            // nothing, and only operands that are ReifBoolVariable instances are
                            // inspected.
                            if (variables[0].isInstantiated() && variables[0].value().equals(BigInteger.ONE)) {
                                // conjunction that must hold - collect the comparisons it contains
                                for (int i = 1; i < variables.length; i++) {
                                    if (variables[i] instanceof ReifBoolVariable) {
                                        AbstractConstraint aliased = ((ReifBoolVariable) variables[i]).getConstraint();
                                        if (aliased instanceof Equals) {
                                            deferredEqualities.add(aliased);
                                        } else if (aliased instanceof NotEquals) {
                                            deferredEqualities.add(aliased);
                                        } else if (aliased instanceof LessThan) {
                                            deferredEqualities.add(aliased);
                                        } else if (aliased instanceof LessEquals) {
                                            deferredEqualities.add(aliased);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Other comparisons are collected directly; constraints of any other
                            // type are not checked for conflicts.
                            if (ac instanceof Equals) {
                                deferredEqualities.add(ac);
                            } else if (ac instanceof NotEquals) {
                                deferredEqualities.add(ac);
                            } else if (ac instanceof LessThan) {
                                deferredEqualities.add(ac);
                            } else if (ac instanceof LessEquals) {
                                deferredEqualities.add(ac);
                            }
                        }

                    }
                }
            }
        }

        //
        // collect conflicts
        //
        searchConflicts(new VariableOrdinals(), deferredEqualities.size() * 2, deferredEqualities, 0);

        // A conflict found above has already thrown out of normalize, and a failing propagation
        // here throws as well. Propagation runs before orderVariables, so the variables it fixes
        // count as instantiated there and go to the tail of the order.
        propagateToFixpoint();

        //
        // Order the variables to get the most out of the propagations
        //
        orderVariables();

        // Runs last, so the values are tried in the final variable order.
        applyIncrementalValues();
    }

    /**
     * Only an Equals with at least one constant side qualifies, and only if propagating it
     * succeeds.
     */
    private final boolean isRedundantEquality(AbstractConstraint ac) {
        if (((ac instanceof Equals) == false)) {
            return false;
        }
        Variable[] variables = ac.getVariables();
        if (!variables[0].isConstant() && !variables[1].isConstant()) {
            return false;
        }
        // Propagation runs with a null store; if it fails, the constraint is kept in the model.
        if (!ac.propagate(null)) {
            return false;
        }
        if (ac instanceof Equals) {
            // both of the variables hold constant values
            variables[0].setConstant(true);
            variables[1].setConstant(true);
        }
        // The constraint is dropped only when both sides are anonymous; an equality on a named
        // variable stays, even though both sides are now marked constant.
        if (variables[0].isAnonymous() && variables[1].isAnonymous()) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing when no values are recorded or when incremental search is off in the solver
     * options.
     */
    private final void applyIncrementalValues() {
        if ((incrementalValues == null) || incrementalValues.isEmpty()) {
            return;
        }
        Options options = solver.getOptions();
        if (!options.isIncrementalSearch()) {
            return;
        }
        // The previous limit is restored in the finally block, even when seeding throws.
        int oldMaxIter = options.getMaxIterationLimit();
        try {
            // allow limited propagation during this stage - we want to avoid longer propagation chains
            options.setMaxIterationLimit(1000);
            for (Variable v : state.variables) {
                // Anonymous variables and variables with no recorded value are skipped.
                if (v.isAnonymous()) {
                    continue;
                }
                String name = v.getName();
                BigInteger value = incrementalValues.get(name);
                if (value == null) {
                    continue;
                }
                IDomain domain = v.getDomain();
                // A value outside the current domain is ignored; otherwise the domain is narrowed
                // to that single value and kept only if seed succeeds within the iteration limit.
                if (domain.contains(value)) {
                    IntDomain newDomain = new IntDomain(value);
                    v.setDomain(newDomain);

                    try {
                        // A failed seed, or an iteration limit being hit, restores this variable's
                        // saved domain, and the loop goes on with the next variable.
                        if (!solver.seed()) {
                            v.setDomain(domain);
                        }
                    } catch (AbstractSolver.IterationLimitException limit) {
                        // restore the original domain
                        v.setDomain(domain);
                    }
                }
            }
        } finally {
            options.setMaxIterationLimit(oldMaxIter);
            // Every variable is marked modified and both counter maps are cleared, so what follows
            // starts from fresh counts.
            setAllModified(true);
            // reset iteration counters
            solver.iterationCounts.clear();
            solver.constraintCounts.clear();
        }
    }

    /**
     * Raises the solver's iteration limit according to the number of less-than constraints, then
     * repeats full passes over every enabled non-Method constraint until no constraint reports a
     * change. A failing constraint is recorded as a contradiction candidate and ends normalize
     * with InterruptSolverException; reaching the iteration limit ends the loop quietly, keeping
     * the domains narrowed so far.
     */
    private final void propagateToFixpoint() {
        int iterationLimit = 0;
        try {
            // do propagation until fixed point.
            // raise the iteration limit based on the number of less-than constraints
            int less = 0;
            for (AbstractConstraint ac : state.constraints) {
                // A reified wrapper is unwrapped once, and the second test below also counts a
                // less-than nested one level deeper.
                if (ac instanceof ReifiedConstraint) {
                    ac = ((ReifiedConstraint) ac).getConstraint();
                }
                if ((ac instanceof LessThan) ||
                        ((ac instanceof ReifiedConstraint) && (((ReifiedConstraint) ac).getConstraint() instanceof LessThan))) {
                    less++;
                }
            }
            iterationLimit = solver.getMaxIterationLimit();
            // The bonus grows roughly with the square of the count: 4 less-than constraints add 5
            // * 3 = 15 iterations, and none adds 1.
            iterationLimit += (less + 1) * (less / 2 + 1);
            solver.getOptions().setMaxIterationLimit(iterationLimit);
            for (;;) {
                if (solver.isInterrupted()) {
                    throw new AbstractSolver.InterruptSolverException();
                }
                // Serves only as a test for pending changes; when nothing is modified, the fixed
                // point has been reached.
                List<AbstractConstraint> concerned = getModifiedConstraints(true);
                if (concerned.isEmpty()) {
                    break;
                }
                // Each round propagates every constraint, not only the modified ones.
                for (AbstractConstraint constraint : state.constraints) {
                    if (solver.isInterrupted()) {
                        throw new AbstractSolver.InterruptSolverException();
                    }
                    if (!(constraint instanceof Method) && !constraint.isDisabled()) {
                        if (!constraint.propagate(solver.store)) {
                            solver.addContradictionCandidate(constraint, false);
                            throw new AbstractSolver.InterruptSolverException();
                        }
                    }
                }
            }
        } catch (AbstractSolver.IterationLimitException limit) {
            // ignore - don't let limits block the propagation
        } finally {
            // Resets the store and marks all variables modified however the loop ends, including
            // on interruption.
            solver.store.reset();
            setAllModified(true);
            solver.iterationCounts.clear();
        }
    }

    protected Map<String, BigInteger> getIncrementalValues() {
        return incrementalValues;
    }

    public void setIncrementalValue(String name, BigInteger value) {
        if (incrementalValues == null) {
            incrementalValues = new HashMap<String, BigInteger>();
        }
        this.incrementalValues.put(name, value);
    }

    /**
     * The string is turned into its integer code through the string mapping before it is stored.
     */
    public void setIncrementalValue(String name, String strvalue) {
        if (incrementalValues == null) {
            incrementalValues = new HashMap<String, BigInteger>();
        }
        BigInteger value = stringMapping.strValueAsInt(strvalue);
        incrementalValues.put(name, value);
    }

    public void solveBefore(Variable first, Variable second) {
        // Delegates by name; when the order is built, the hint applies to every variable whose
        // name starts with first's name.
        solveBefore(first.getName(), second.getName());
    }

    /**
     * Record that the variable named <code>first</code> has to be generated
     * before the variable named <code>second</code>.
     */
    public void solveBefore(String first, String second) {
        // Keyed by the later variable's name, and each earlier name is listed once, so
        // solveBefore("a","b") followed by solveBefore("c","b") gives b -> [a, c].
        List<String> before = state.solveBeforeMap.get(second);
        if (before == null) {
            before = new ArrayList<String>();
            state.solveBeforeMap.put(second, before);
        }
        if (!before.contains(first)) {
            before.add(first);
        }
    }

    /**
     * Adds the comparisons one by one as relations on a fresh ConstraintGraph sized by limit,
     * twice the comparison count, since each comparison brings at most two variables; a false
     * return from the graph is treated as a conflict. With no conflict it returns normally.
     * Otherwise it records the rejected constraint, moves it to the front of the accepted prefix
     * and repeats on that shorter list, so each round can record another member of the same
     * conflicting set; every level then throws InterruptSolverException.
     */
    private final void searchConflicts(VariableOrdinals ordinals, int limit, List<AbstractConstraint> ordered, int offset) {
        // offset rises only when a round keeps the whole list, as when [c1, c2, c3] rejects c3 and
        // the next round tries [c3, c1, c2]; once offset passes the list size, the recursion
        // stops.
        if (offset == ordered.size() + 1) {
            // explored all possibilities
            return;
        }
        ConstraintGraph graph = new ConstraintGraph(limit);
        List<AbstractConstraint> subList = new LinkedList<AbstractConstraint>();
        AbstractConstraint ac = null;
        Iterator<AbstractConstraint> iter = ordered.iterator();
        for (;;) {
            if (!iter.hasNext()) {
                // no conflict found
                return;
            }
            ac = iter.next();
            // ordinals is shared across the recursion, so a variable keeps the same graph node in
            // every round.
            Variable[] vars = ac.getVariables();
            if (ac instanceof Equals) {
                if (graph.equal(ordinals.ordinalOf(vars[0]), ordinals.ordinalOf(vars[1]))) {
                    subList.add(ac);
                    continue;
                }
            } else if (ac instanceof NotEquals) {
                if (graph.notEqual(ordinals.ordinalOf(vars[0]), ordinals.ordinalOf(vars[1]))) {
                    subList.add(ac);
                    continue;
                }
            } else if (ac instanceof LessThan) {
                if (graph.greaterThan(ordinals.ordinalOf(vars[0]), ordinals.ordinalOf(vars[1]))) {
                    subList.add(ac);
                    continue;
                }
            } else if (ac instanceof LessEquals) {
                if (graph.greaterOrEqual(ordinals.ordinalOf(vars[0]), ordinals.ordinalOf(vars[1]))) {
                    subList.add(ac);
                    continue;
                }
            }
            break;
        }
        // A disabled constraint is recorded through its reified constraint when it has one.
        solver.addContradictionCandidate(effectiveConstraint(ac), true);
        subList.add(0, ac);
        if (subList.size() == ordered.size()) {
            offset++;
        }
        searchConflicts(ordinals, limit, subList, offset);
        // Reached after the recursive call returns, so every conflict ends the caller with this
        // exception.
        throw new AbstractSolver.InterruptSolverException();
    }

    private AbstractConstraint effectiveConstraint(AbstractConstraint ac) {
        if (ac.isDisabled() && (ac.getReifConstraint() != null)) {
            ac = ac.getReifConstraint();
        }
        return ac;
    }

    /**
     * Gives each distinct variable, by identity, a dense number in first-seen order: x, y, x gives
     * 0, 1, 0.
     */
    private static class VariableOrdinals {

        private Map<Variable, Integer> ordinals = new IdentityHashMap<Variable, Integer>();

        public int ordinalOf(Variable v) {
            Integer ord = ordinals.get(v);
            if (ord == null) {
                ord = ordinals.size();
                ordinals.put(v, ord);
            }
            return ord;
        }
    }


    /**
     * Order the variables to improve the performance of the solver.
     */
    protected final void orderVariables() {
        Map<Variable, Integer> weights = new IdentityHashMap<Variable, Integer>();
        int numVars = state.variables.size();
        int multiplier = state.constraints.size();
        // Base weights: with 3 variables and 4 constraints, choiceWeight is 13 and softWeight is
        // 17, so a weighted variable at index 1 gets 14 and a soft one at index 2 gets 19;
        // softWeight clears choiceWeight plus any index, so every soft variable outranks every
        // weighted one.
        int choiceWeight = multiplier * numVars + 1;
        int softWeight = choiceWeight + numVars + 1;
        for (int i = 0; i < numVars; i++) {
            Variable variable = state.variables.get(i);
            if (variable instanceof SoftVariable) {
                weights.put(variable, softWeight + i);
            } else if (variable instanceof WeightedVariable) {
                weights.put(variable, choiceWeight + i);
            } else {
                // Anonymous and instantiated ordinary variables get no weight here; the loop after
                // the sort appends them in their current order.
                if (variable.isAnonymous() || variable.isInstantiated()) {
                    continue;
                }

                // Starting from the index keeps weights distinct, and among variables with equal
                // constraint counts it puts later ones first, since the sort places larger weights
                // first.
                int weight = i;
                for (AbstractConstraint ac : state.constraints) {
                    if ((ac == deletedConstraint) || ac.isIgnore()) {
                        continue;
                    } else {
                        Variable[] vars = ac.getVariables();
                        // Constraints with no variables, or led by a soft or weighted variable,
                        // add nothing to the weight.
                        if ((vars.length == 0) || (vars[0] instanceof SoftVariable)
                                || (vars[0] instanceof WeightedVariable)) {
                            continue;
                        }
                        for (int k = 0; k < vars.length; k++) {
                            // Each constraint counts once per variable; the break below stops at
                            // the variable's first occurrence.
                            if (variable == vars[k]) {
                                weight += numVars;
                                if ((ac instanceof IntConstraint)
                                        && (((IntConstraint) ac).getOperator() == IntConstraint.Operator.MOD)
                                        && (k == 2)) {
                                    // prioritize modulo variables
                                    weight += numVars;
                                }
                                // A UniqConstraint over 4 variables adds numVars * 6, the pair
                                // count 4 * 3 / 2, so larger groups pull their members forward
                                // sharply.
                                if (ac instanceof UniqConstraint) {
                                    int dsz = vars.length;
                                    int poly = (dsz - 1) * dsz / 2;
                                    weight += numVars * poly;
                                }
                                // For a reified UniqConstraint the first variable gets no bonus,
                                // and the others count pairs among the remaining length - 1: with
                                // 4 variables, each of the other three gains numVars * 3.
                                if ((ac instanceof ReifiedConstraint)
                                        && (ac.getConstraint() instanceof UniqConstraint)) {
                                    // don't process the positional index first
                                    if (k > 0) {
                                        int dsz = vars.length - 1;
                                        int poly = (dsz - 1) * dsz / 2;
                                        weight += numVars * poly;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                weights.put(variable, weight);
            }
        }
        List<Map.Entry<Variable, Integer>> entries = new ArrayList<Map.Entry<Variable, Integer>>(weights.entrySet());
        // The highest weight goes first and gets index 0.
        entries.sort((er1, er2) -> er2.getValue().compareTo(er1.getValue()));

        List<Variable> newlist = new ArrayList<Variable>(state.variables.size());
        for (Map.Entry<Variable, Integer> entry : entries) {
            Variable next = entry.getKey();
            next.setIndex(newlist.size());
            newlist.add(next);
        }
        // This test is the complement of the skip inside the weighting loop, so these are exactly
        // the variables left out of the weights.
        for (Variable v : state.variables) {
            if ((!(v instanceof SoftVariable) && !(v instanceof WeightedVariable))
                    && (v.isInstantiated() || v.isAnonymous())) {
                v.setIndex(newlist.size());
                newlist.add(v);
            }
        }
        state.variables.clear();
        state.variables.addAll(newlist);

        //
        // group the indexed variables that share the same base name
        //
        List<Variable> createlist = new ArrayList<Variable>();
        // Walks the weighted order; a named variable ending in ] pulls every later named variable
        // with the same base name in right behind it, so [a[1], b, a[0]] becomes [a[1], a[0], b].
        for (int i = 0; (i < state.variables.size()); i++) {
            Variable var1 = state.variables.get(i);
            if (var1 == deletedVariable)
                continue;
            // mark the variable as already moved
            state.variables.set(i, deletedVariable);
            var1.setIndex(createlist.size());
            createlist.add(var1);
            if (!var1.isAnonymous() && var1.getName().endsWith("]")) {
                String str = baseNameOf(var1);
                for (int j = i + 1; (j < state.variables.size()); j++) {
                    Variable var2 = state.variables.get(j);
                    if (var2 == deletedVariable) {
                        continue;
                    }
                    // A plain name is its own base name, so a variable named a also joins the
                    // group of a[0].
                    if (!var2.isAnonymous() && str.equals(baseNameOf(var2))) {
                        state.variables.set(j, deletedVariable);
                        var2.setIndex(createlist.size());
                        createlist.add(var2);
                    }
                }
            }
        }
        state.variables.clear();
        state.variables.addAll(createlist);

        //
        // if we have solve_before hints, place the hinted variables in front of
        // the variables that depend on them, repetitively.
        //
        if (state.solveBeforeMap.isEmpty()) {
            // no solve before map
            return;
        }

        // Each pass pulls hinted variables in front of the variables that depend on them, so
        // chained hints settle over several passes. With [b, a] and solveBefore(a, b), the first
        // pass meets b, moves a ahead of it and yields [a, b].
        for (int i = 0; i < state.solveBeforeMap.size(); i++) {
            // limit the number of iterations to the number of solve_before hints
            List<Variable> orderedVars = new ArrayList<Variable>();
            // Fresh for each pass, so each hint name is pulled at most once in a pass.
            Set<String> encountered = new HashSet<String>();
            for (int j = 0; j < state.variables.size(); j++) {
                Variable v = state.variables.get(j);
                if (v == deletedVariable) {
                    continue;
                }
                // Hinted variables are taken only from slots after j, and their slots get the
                // placeholder, so this loop skips them when it reaches them.
                collectGroup(encountered, orderedVars, v, j + 1);
                v.setIndex(orderedVars.size());
                orderedVars.add(v);
            }
            // eliminate the placeholders
            state.variables.clear();
            state.variables.addAll(orderedVars);
        }
    }
    
    
    /**
     * Cuts at the last [, so m[1][2] gives m[1]; a name with no [, or one that starts with it, is
     * returned whole.
     */
    private String baseNameOf(Variable var1) {
        String name = var1.getName();
        int pos = name.lastIndexOf("[");
        if (pos > 0) {
            name = name.substring(0, pos);
        }
        return name;
    }

    /**
     * Move the variable with the most iterations in front of the closest
     * preceding random variable, or else move the first random variable to the
     * end of the list.
     */
    protected final void promoteVariable(int depth) {
        // Contradiction scores are cleared on every call, even when no variable is promoted.
        for (Iterator<Variable> iter = state.variables.iterator(); iter.hasNext();) {
            Variable v = iter.next();
            v.contradictionScore=0;
        }
        // The target is the variable the solver reports as having the most iterations; depth only
        // decides the fast-convergence flag.
        Variable v = solver.getMaxIterationVariable();
        if (v == null) {
            return;
        }
        if (depth > 5) {
            fastConvergence = true;
        }
        int pos = v.getIndex();
        //
        // easy promotions
        //
        for (int i = pos - 1; i >= 0; i--) {
            // Swaps the target with the closest earlier variable that is named, not constant and
            // not non-random: in [a, _t, v], with _t anonymous, v and a trade places to give [v,
            // _t, a], and only those two indexes change.
            Variable test = state.variables.get(i);
            if ((test.isAnonymous() == false)  && !test.isConstant() && !test.isNonRandom()) {
                state.variables.set(i, v);
                v.setIndex(i);
                state.variables.set(pos, test);
                test.setIndex(pos);
                return;
            }
        }
        //
        // push somebody at the end
        //
        for (Iterator<Variable> iter = state.variables.iterator(); iter.hasNext();) {
            // With no such earlier variable, the first eligible variable in the list, which may be
            // the target itself, goes to the end.
            Variable test = iter.next();
            if ((test.isAnonymous() == false) && !test.isConstant()
                    && !test.isNonRandom()) {
                iter.remove();
                state.variables.add(test);
                break;
            }
        }
        // The removal shifted the later entries, so every index is rewritten.
        for (int i = 0; i < state.variables.size(); i++) {
            Variable next = state.variables.get(i);
            next.setIndex(i);
        }
    }

    /**
     * Move the variables that have to be solved before the given variable to
     * the list.
     */
    private final void collectGroup(Set<String> encountered,
            List<Variable> orderedVars, Variable v, int offset) {
        // Each hint name is used as a prefix, so hint a moves a, a[0] and also ab, but only from
        // slots at or after offset.
        List<String> solveFirst = getSolveBefore(v);
        if ((solveFirst == null) || solveFirst.isEmpty()) {
            return;
        }
        for (String name : solveFirst) {
            if (encountered.contains(name)) {
                continue;
            }
            encountered.add(name);

            List<Variable> group = variablesWithPrefix(name, offset);
            for (Variable var : group) {
                state.variables.set(var.getIndex(), deletedVariable);
                var.setIndex(orderedVars.size());
                orderedVars.add(var);
            }
        }
    }

    /**
     * Search the solveBefore map for value for the given variable.
     */
    private List<String> getSolveBefore(Variable v) {
        // An indexed name with no hints of its own falls back to the hints for its name with all
        // index suffixes stripped, so x[3] uses hints given for x.
        List<String> solveFirst = state.solveBeforeMap.get(v.getName());
        if (((solveFirst == null) || solveFirst.isEmpty()) && v.getName().endsWith("]")) {
            String name = v.getName();
            name = stripIndexSuffix(name);
            solveFirst = state.solveBeforeMap.get(name);
        }
        return solveFirst;
    }

    /**
     * Return the name without its trailing index suffix.
     */
    private final String stripIndexSuffix(String name) {
        // Scans from the end, tracking bracket depth, and cuts at the [ that opens the trailing
        // run of index groups: m[1][2] gives m, because the [ before 2 is preceded by ], and
        // a[b[0]] gives a. A name without brackets is returned unchanged.
        int cnt = 0;
        for (int i = name.length() - 1; i >= 0; i--) {
            char c = name.charAt(i);
            if (c == ']') {
                cnt++;
            } else if (c == '[') {
                cnt--;
            }
            if ((cnt == 0) && (c == '[') && ((i == 0) || (name.charAt(i - 1) != ']'))) {
                return name.substring(0, i);
            }
        }
        return name;
    }

    /**
     * Translate a String value to an int using the given {@link IStringMapping}.
     * 
     * @param val
     *            The string value.
     * @return The int value.
     */
    public BigInteger strValueAsInt(String val) {
        return stringMapping.strValueAsInt(val);
    }

    public BigInteger[] strValueAsInt(String[] val) {
        return stringMapping.strValueAsInt(val);
    }

    /**
     * Translate a int value to an String using the given
     * {@link IStringMapping}.
     * 
     * @param val
     *            The int value.
     * @return The String value.
     */
    public String intValueAsStr(BigInteger val) {
        return stringMapping.intValueAsStr(val);
    }

    /**
     * Return the number of elements in the string mapping.
     * 
     * @return size of the string mappings.
     */
    public int stringVariableMappingSize() {
        return stringMapping.size();
    }

    /**
     * Linear scan in list order, placeholders included; returns the first constraint for which
     * c.reuseEquals holds, or null.
     */
    public AbstractConstraint getReusableConstraint(AbstractConstraint c) {
        for (Iterator<AbstractConstraint> it = state.constraints.iterator(); it.hasNext();) {
            AbstractConstraint ac = it.next();
            if (c.reuseEquals(ac)) {
                return ac;
            }
        }
        return null;
    }

    protected ConstraintIndex getVariableConstraints() {
        return state.variableConstraints;
    }

    /**
     * Value-based key for the constant cache; hashCode mixes the same three fields that equals
     * compares, so equal keys hash alike.
     */
    private static class ConstantKey {
        private boolean signed;

        private int bits;

        private BigInteger value;

        ConstantKey(boolean signed, int bits, BigInteger value) {
            super();
            this.signed = signed;
            this.bits = bits;
            this.value = value;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + bits;
            result = prime * result + (signed ? 1231 : 1237);
            result = prime * result + ((value == null) ? 0 : value.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ConstantKey other = (ConstantKey) obj;
            if (bits != other.bits) {
                return false;
            }
            if (signed != other.signed) {
                return false;
            }
            if (value == null) {
                if (other.value != null) {
                    return false;
                }
            } else if (!value.equals(other.value)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Keyed and valued by identity, so a constraint appears once per variable however often it is
     * added, and two equal but distinct objects are kept apart.
     */
    static class ConstraintIndex {
        private final Map<Variable, Set<AbstractConstraint>> constraintsByVariable = new IdentityHashMap<Variable, Set<AbstractConstraint>>();

        public final void addConstraint(Variable var, AbstractConstraint constraint) {
            Set<AbstractConstraint> constraints = constraintsByVariable.get(var);
            if (constraints == null) {
                constraints = Collections.newSetFromMap(new IdentityHashMap<AbstractConstraint, Boolean>());
                constraintsByVariable.put(var, constraints);
            }
            constraints.add(constraint);
        }

        /**
         * Returns the live set, or an immutable empty set when the variable has none, so callers
         * must not add to the result.
         */
        public final Set<AbstractConstraint> getConstraintsOf(Variable var) {
            Set<AbstractConstraint> con = constraintsByVariable.get(var);
            if (con == null) {
                return Collections.emptySet();
            } else {
                return con;
            }
        }
    }

    /**
     * Static helpers that hand the value straight to BitVectorPropagators.
     */
    public static BigInteger unaryAnd(BigInteger value) {
        return BitVectorPropagators.allBitsSet(value);
    }

    public static BigInteger unaryOr(BigInteger value) {
        return BitVectorPropagators.anyBitSet(value);
    }

    public static BigInteger unaryXor(BigInteger value) {
        return BitVectorPropagators.parity(value);
    }
    
    /**
     * Stored in ModelState, so expanders are saved and restored with the rest of the model.
     */
    public static interface IForeachExpander {

        public void expand();

        public Variable getVariable();
    }

    /**
     * Stays true once promoteVariable has set it.
     */
    public boolean isFastConvergence() {
        return fastConvergence;
    }
}
