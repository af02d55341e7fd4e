package ro.evvono.dvt.csp.constraints;

import java.util.Arrays;

import ro.evvono.dvt.csp.solver.Model;
import ro.evvono.dvt.csp.variables.ReifBoolVariable;
import ro.evvono.dvt.csp.variables.SearchStateTracker;
import ro.evvono.dvt.csp.variables.Variable;

/**
 * Abstract for all constraints. Any class that represents an alive model constraint must be a subclass of this class.
 * 
 */
public abstract class AbstractConstraint {
	/**
	 * Kept separate from posted. isDisabled reports true if either this flag is set or the
	 * constraint is not posted.
	 */
	private boolean disabled;
	private int index;
	private int indexOffset;
	private boolean ignore;

	/**
	 * The model that contains this constraint
	 */
	protected Model model;

	/**
	 * Variables in this constraint
	 */
	protected Variable[] variables;

	/**
	 * Tracks if this constraint has been added to the model
	 */
	protected boolean posted;

	/**
	 * Creates a constraint for the specified model with the specified variables
	 * 
	 * @param model the model
	 * @param variables constraint variables
	 */
	protected AbstractConstraint(Model model, Variable[] variables) {
		this.model = model;
		this.variables = variables;
		// -1 marks a constraint that has not been given an index yet.
		index = -1;
	}

	/**
	 * Gets the current model
	 * 
	 * @return the current model
	 */
	public Model getModel() {
		return model;
	}

	/**
	 * Default implementation always return false
	 * 
	 * @return false
	 */
	public boolean isDefault() {
		return false;
	}

	/**
	 * Sets the index of this constraint.
	 * 
	 * @param index the new index of the constraint
	 */
	public void setIndex(int index) {
		this.index = index;
	}
	
	/**
	 * Return the index of this constraint reduced by the index offset.
	 * 
	 * @return the index minus the index offset
	 */
	public int getIndex() {
		// For example, an index of 12 with an offset of 10 returns 2. getSorterIndex returns the
		// raw index instead.
		return index - indexOffset;
	}
	
	/**
	 * Raw index, with the offset not applied.
	 */
	public int getSorterIndex() {
		return index;
	}

	/**
	 * Adds this constraint to the model.
	 * 
	 * @return the current constraint
	 */
	public AbstractConstraint post() {
		// Posting twice is a no-op. Otherwise the result of model.post is returned rather than
		// this, so callers should keep the returned reference, as Equals.create and Equals.reify
		// do.
		if (posted) {
			return this;
		}
		return model.post(this);
	}

	/**
	 * Removes this constraint from the model
	 */
	public void unpost() {
		// Unposting a constraint that is not posted does nothing.
		if (!posted) {
			return;
		}
		model.unpost(this);
	}
	
	/**
	 * Removes the reified constraint for this constraint
	 */
	public void unpostReifConstraint() {
	}


	/**
	 * This method must define the constraint implementation.
	 * 
	 * @param stateTracker the search state used when updating variable domains
	 * @return false if the constraint cannot be satisfied
	 */
	public abstract boolean propagate(SearchStateTracker stateTracker);

	/**
	 * Return the reified constraint if exists. Can be null
	 * 
	 * @return the reified constraint or null.
	 */
	public abstract AbstractConstraint getReifConstraint();

	/**
	 * Get the specific implementation of the constraint. Default implementation returns this
	 * 
	 * @return this constraint
	 */
	public AbstractConstraint getConstraint() {
		return this;
	}

	/**
	 * @return string representation of the current constraint
	 */
	@Override
	public abstract String toString();

	/**
	 * Get the array of variables that take place in the constraint equations.
	 * 
	 * @return variables
	 */
	public Variable[] getVariables() {
		return variables;
	}

	/**
	 * Get all variables present in the constraint. Some of them may not be used in final constraint formula
	 * 
	 * @return all the variables
	 */
	public Variable[] getAllVariables() {
		return variables;
	}

	/**
	 * Checks whether any variable of this constraint is modified
	 * 
	 * @return true if at least one variable is modified
	 */
	public boolean isModified() {
		// A constraint with no variables is never reported as modified.
		if (this.variables == null || this.variables.length == 0) {
			return false;
		}
		for (Variable var : variables) {
			if (var.isModified()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the modified status on all the variables of this constraint.
	 * 
	 * @param value
	 */
	public void setModified(boolean value) {
		if (this.variables == null || this.variables.length == 0) {
			return;
		}
		for (Variable var : variables) {
			var.setModified(value);
		}
	}

	/**
	 * This fallback method is for reified constraints. Must be implemented in subclasses.<br>
	 * Override it for reified constraints<br>
	 * 
	 * @throws UnsupportedOperationException if no reified variant was implemented
	 */
	public ReifBoolVariable reify() {
		// Reached by every subclass that does not override reify.
		throw new UnsupportedOperationException();
	}

	/**
	 * Prints the variables values of this constraint
	 * 
	 * @param vars
	 * @return
	 */
	static protected String formatVariables(Variable[] vars) {
		return formatVariables(0, vars);
	}

	/**
	 * Prints the variables values of this constraint
	 * 
	 * @param skipLeading
	 * 
	 * @param vars
	 * @return
	 */
	static protected String formatVariables(int skipLeading, Variable[] vars) {
		// A null or empty array gives "{}". With skipLeading >= vars.length the loop adds nothing,
		// which also gives "{}".
		if (vars == null || vars.length == 0) {
			return "{}";
		}
		StringBuilder builder = new StringBuilder("{");
		for (int i = skipLeading; i < vars.length; ++i) {
			if (i != skipLeading) {
				builder.append(", ");
			}
			builder.append(vars[i].toString());
		}
		builder.append('}');
		return builder.toString();
	}

	/**
	 * Sets whether this constraint is posted in the model.
	 * 
	 * @param pushed true, when this constraint is posted. false, when this constraint is removed
	 */
	public void setPosted(boolean pushed) {
		this.posted = pushed;
	}

	/**
	 * Based only on the variables array, matching equals, so subclasses that add fields to equals
	 * must keep hashCode consistent with it.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(variables);
		return result;
	}

	/**
	 * Two constraints are equal if they have the same variables. Other parameters (like constants or operators) must be
	 * tested in subclasses.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing exact classes keeps different constraint kinds over the same variables from
		// being equal. Subclass instances are never equal to their parent.
		if (getClass() != obj.getClass()) {
			return false;
		}
		AbstractConstraint other = (AbstractConstraint) obj;
		if (!Arrays.equals(variables, other.variables)) {
			return false;
		}
		return true;
	}

	/**
	 * Temporary deactivate the constraint
	 */
	public void disable() {
		disabled = true;
	}

	/**
	 * Reactivate the constraint
	 */
	public void enable() {
		disabled = false;
	}

	/**
	 * @return true if either the constraint was disabled, or the constraint is not yet posted (inactive)
	 */
	public boolean isDisabled() {
		// A constraint that has been enabled but never posted still counts as disabled.
		return disabled || !posted;
	}

	/**
	 * @param b to check if constraint is always true (b=true) or always false (b=false)
	 * @return true if constraint is always b
	 */
	public boolean isAlways(boolean b) {
		// false here means "not known to be always b". It does not mean the constraint can take
		// both values.
		return false;
	}

	/**
	 * @return true if this constraint is already posted (active) in the model
	 */
	public boolean isPosted() {
		return posted;
	}

	/**
	 * @return true if all constraint variables are already instantiated
	 */
	public boolean isInstantiated() {
		// An empty or null variable list counts as not instantiated. It is not treated as
		// vacuously true.
		if (this.variables == null || this.variables.length == 0) {
			return false;
		}
		for (Variable var : variables) {
			if (!var.isInstantiated()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the negation of this constraint
	 * 
	 * @return the unary non-symmetric negation of this constraint
	 */
	protected AbstractConstraint getNegation() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Should return true for constraints that have a specialized implementation that can be reused across models.
	 * 
	 * @return true if this constraint can be reused across models
	 */
	public boolean isReusable() {
		return false;
	}
	
	/**
	 * Necessary for constraints than can return a true for isReusable().<br>
	 * Please also note that the result should not depend on the variables of this constraint, as they differ eventually
	 * when re-used in different models.
	 * 
	 * @return an int to represent the type of this constraint
	 */
	public int reuseHashCode() {
		// Every reusable constraint that does not override this shares hash 0.
		return 0;
	}
	
	/**
	 * Necessary for constraints than can return a true for isReusable()<br>
	 * The default implementation tests if both objects are the same instance
	 * 
	 * @return true if this constraint equals the given object
	 */
	public boolean reuseEquals(Object obj) {
		// By default reuse only matches the same instance, so a constraint is never reused for
		// another object unless a subclass overrides this.
		if (this == obj) {
			return true;
		}
		return false;
	}
		
	public void setIndexOffset(int offset) {
		this.indexOffset = offset;
	}
	

	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
		
	}
	public boolean isIgnore() {
		return this.ignore;
	}
}
