package ro.evvono.dvt.csp.variables;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ro.evvono.dvt.csp.constraints.AbstractConstraint;
import ro.evvono.dvt.csp.constraints.CompoundEqualConstraint;
import ro.evvono.dvt.csp.constraints.CompoundEquals;
import ro.evvono.dvt.csp.solver.Model;

/**
 * Collection of named variables
 * 
 */
public class CompoundVariable extends IntVariable {
	/**
	 * Collection of variables identified by names
	 */
	public Map<String, Variable> variables;

	public boolean isCheckSize;

	/**
	 * Constructor
	 * 
	 * @param model
	 *            the model to attach
	 * @param variables
	 *            the map of variables holding the collection elements
	 * @param name
	 *            the name
	 * @param isCheckSize
	 *            the size check flag
	 */
	public CompoundVariable(Model model, LinkedHashMap<String, Variable> variables, String name, boolean isCheckSize) {
		// The scalar state is nominal: the width is the largest int and the domain is fixed at
		// zero. value() and getDomain() throw rather than expose it.
		super(model, true, Integer.MAX_VALUE, BigInteger.ZERO, name);
		// The map is stored by reference, so put() also changes the caller's map, and insertion
		// order is kept.
		this.variables = variables;
		this.isCheckSize = isCheckSize;
	}

	/**
	 * @return the variables stored as name-value map
	 */
	public Map<String, Variable> getVariables() {
		return variables;
	}

	/**
	 * Add a new variable to the collection
	 * 
	 * @param name
	 *            the name of variable
	 * @param var
	 *            the variable to add, which may be another collection
	 * @return this collection
	 */
	public CompoundVariable put(String name, Variable var) {
		variables.put(name, var);
		return this;
	}

	@Override
	public AbstractConstraint dflt(IntVariable var) {
		// Throws ClassCastException unless var is also a CompoundVariable. The only difference
		// from eq is the true flag.
		CompoundVariable other = (CompoundVariable) var;
		return CompoundEquals.create(var.checkModel(getModel()), true, this, other);
	}

	@Override
	public AbstractConstraint eq(IntVariable var) {
		CompoundVariable other = (CompoundVariable) var;
		return CompoundEquals.create(var.checkModel(getModel()), false, this, other);
	}

	@Override
	public AbstractConstraint ne(IntVariable var) {
		CompoundVariable other = (CompoundVariable) var;
		// Inequality uses a different constraint class from eq and dflt.
		return CompoundEqualConstraint.create(var.checkModel(getModel()), this, other);
	}

	@Override
	public AbstractConstraint lt(IntVariable var) {
		// No ordering is defined between collections, so all four comparisons throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public AbstractConstraint gt(IntVariable var) {
		throw new UnsupportedOperationException();
	}

	@Override
	public AbstractConstraint le(IntVariable var) {
		throw new UnsupportedOperationException();
	}

	@Override
	public AbstractConstraint ge(IntVariable var) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isInstantiated() {
		// An empty collection counts as instantiated.
		for (Variable v : variables.values()) {
			if (!v.isInstantiated())
				return false;
		}
		return true;
	}

	@Override
	public boolean isModified() {
		// An empty collection is never modified.
		for (Variable v : variables.values()) {
			if (v.isModified())
				return true;
		}
		return false;
	}

	@Override
	public void setModified(boolean b) {
		// Nested collections receive the flag through their own override, so it reaches every
		// leaf.
		for (Variable v : variables.values()) {
			v.setModified(b);
		}
	}

	/**
	 * This method is not supported and will throw UnsupportedOperationException
	 */
	@Override
	public BigInteger value() {
		throw new UnsupportedOperationException();
	}

	/**
	 * This method is not supported and will throw UnsupportedOperationException
	 */
	@Override
	public IDomain getDomain() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		return getName() + " : " + variables.toString();
	}

	/**
	 * Collect all sub-variables to the list recursively
	 * 
	 * @param fullVars
	 *            the list to store sub-variables to
	 */
	public void collectVariables(List<Variable> fullVars) {
		// Pre-order: each collection precedes its members, and nested ones add themselves through
		// recursion. A variable reachable twice is added twice.
		fullVars.add(this);
		for (Variable v : variables.values()) {
			if (v instanceof CompoundVariable) {
				((CompoundVariable) v).collectVariables(fullVars);
			} else
				fullVars.add(v);
		}
	}

}
