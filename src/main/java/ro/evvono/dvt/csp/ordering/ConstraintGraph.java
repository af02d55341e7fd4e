package ro.evvono.dvt.csp.ordering;

import java.io.Serializable;
import java.util.Arrays;
import java.util.BitSet;

/**
 * Constraint graph implementation to be used to apply temporal
 * constraints between the variables and customize definition of
 * order constraints.
 * 
 * @see ConstraintGraph#greaterThan(int, int)
 * @see ConstraintGraph#greaterOrEqual(int, int)
 * @see ConstraintGraph#equal(int, int)
 * @see ConstraintGraph#notEqual(int, int)
 */
public class ConstraintGraph implements Serializable {
	/** Serialization support */
	private static final long serialVersionUID = 1L;

	/**
	 * Exception to be thrown when an order contradiction is detected.
	 */
	public static class ContradictionException extends RuntimeException {
		/** Serialization support */
		private static final long serialVersionUID = 1L;

		public ContradictionException(String message) {
			super(message);
		}

		/**
		 * Disable stack trace fill because creation is too expensive
		 */
		@Override
		public synchronized Throwable fillInStackTrace() {  
	        // No stack trace is recorded, since every contradiction is thrown and caught at once
	        // by the public methods, which turn it into false.
	        return null;  
	    }
	}

	/**
	 * Graph nodes, corresponding to variables.
	 */
	private Node[] nodes;

	/**
	 * Create a new constraint graph.
	 * @param initialNodeCount number of initial variables to
	 * create graph for. For each call to constraint definition method
	 * variable nodes will be extended if their indexes are greater.
	 * @see #greaterThan(int, int)
	 * @see #greaterOrEqual(int, int)
	 * @see #equal(int, int)
	 * @see #notEqual(int, int)
	 */
	public ConstraintGraph(int initialNodeCount) {
		// The slots start out null, and getNode creates each node on first use, so this count is
		// only a starting size.
		nodes = new Node[initialNodeCount];
	}

	/**
	 * Get node corresponding to the variable with index <code>index</code>
	 * @param index the index of the variable
	 * @return corresponding graph node
	 */
	private final Node getNode(int index) {
		// A negative index throws ArrayIndexOutOfBoundsException. The array grows to exactly index
		// + 1, so adding indexes one past the end copies it each time.
		if (index < nodes.length && nodes[index] != null)
			return nodes[index];

		// node required but not already created
		if (index >= nodes.length)
			nodes = Arrays.copyOf(nodes, index + 1);
		nodes[index] = new Node(index);
		return nodes[index];
	}

	/**
	 * Add an order constraint that variable with index <code>i</code> has to
	 * have a value that is greater than value of variable with index
	 * <code>j</code>. <code>i &gt; j</code>.
	 * @param i index of variable that needs to have greater value
	 * @param j index of variable that needs to have smaller value
	 * @return true if transitive closure of this graph is still consistent
	 * and graph including this constraint is still consistent, false otherwise.
	 */
	public final boolean greaterThan(int i, int j) {
		// getNode(j) may grow the array after getNode(i) has run, but the node already fetched is
		// still the one stored. A false result leaves in place every bit set before the
		// contradiction was found; the graph is not restored.
		try {
			getNode(i).addGreater(getNode(j), true);
			return true;
		} catch(ContradictionException e) {
			// TODO maybe print exception message for debug purposes?
			return false;
		}
	}

	/**
	 * Add an order constraint that variable with index <code>i</code> has to
	 * have a value that is greater or equal to value of variable
	 * with index <code>j</code>. <code>i &ge; j</code>.
	 * @param i index of variable that needs to have greater or equal value
	 * @param j index of variable that needs to have equal or smaller value
	 * @return true if transitive closure of this graph is still consistent
	 * and graph including this constraint is still consistent, false otherwise.
	 */
	public final boolean greaterOrEqual(int i, int j) {
		// As in greaterThan, bits set before a contradiction stay set after false is returned.
		try {
			getNode(i).addGreaterOrEqual(getNode(j), true);
			return true;
		} catch(ContradictionException e) {
			// TODO maybe print exception message for debug purposes?
			return false;
		}
	}

	/**
	 * Add an order constraint that variables with index <code>i</code> and
	 * <code>j</code> has to have equal values;
	 * <code>i = j</code>.
	 * @param i index of variable that needs to be equal to variable <code>j</code>
	 * @param j index of variable that needs to be equal to variable <code>i</code>
	 * @return true if transitive closure of this graph is still consistent
	 * and graph including this constraint is still consistent, false otherwise.
	 */
	public final boolean equal(int i, int j) {
		// For i == j, the node ends up in its own equal set.
		try {
			getNode(i).mergeEqual(getNode(j), true);
			return true;
		} catch(ContradictionException e) {
			// TODO maybe print exception message for debug purposes?
			return false;
		}
	}

	/**
	 * Add an order constraint that variables with index <code>i</code> and
	 * <code>j</code> has to have different values;
	 * <code>i &#8800; j</code>.
	 * @param i index of variable that needs to be different to variable <code>j</code>
	 * @param j index of variable that needs to be different to variable <code>i</code>
	 * @return true if transitive closure of this graph is still consistent
	 * and graph including this constraint is still consistent, false otherwise.
	 */
	public final boolean notEqual(int i, int j) {
		try {
			getNode(i).addNotEqual(getNode(j), true);
			return true;
		} catch(ContradictionException e) {
			// TODO maybe print exception message for debug purposes?
			return false;
		}
	}

	/**
	 * A node of the graph that keeps the set of sets of relations with other
	 * nodes of the graph. There are 3 types of relations between 2 nodes:
	 * <ul>
	 *   <li>equality relation;</li>
	 *   <li>disequality relation;</li>
	 *   <li>inequality relations (this node value has to be either less than,
	 *       less than or equal to, greater or greater than or equal to a node
	 *       it has relation with);</li>
	 * </ul>
	 * In order to apply reflexivity and transitivity on these relations we have
	 * to merge partial relations from both nodes.
	 */
	private class Node implements Serializable {
		/** Serialization support */
		private static final long serialVersionUID = 1L;

		/**
		 * Index of node variable, used to fast search a node
		 * in relation list (actually this is only helpful for
		 * BitSet implementation that requires the node index).
		 */
		private int index;

		/**
		 * Relations identifying set of equal relations, according
		 * to transitive closure relation definition, of this node.
		 * Immediate equality nodes should have the equal bit marked
		 * and merged with equal bits from equal relations.
		 */
		private BitSet equal;

		/**
		 * Relations indicating set of not equal relations, according
		 * to transitive closure definition, of this node.
		 * Immediate not equal nodes should have the not equal bit marked
		 * and merged, during transitive closure, with not equal bits
		 * from equal relation.
		 */
		private BitSet notEqual;

		/**
		 * Relations indicating set of less than relations, according
		 * to transitive closure definition, of this node.
		 * Immediate less than nodes should have the less than bit marked
		 * and merged, during transitive closure, with not equal or less than
		 * bits from equal relation.
		 */
		private BitSet less;

		/**
		 * Relations indicating set of greater than relations, according
		 * to transitive closure definition, of this node.
		 * Immediate greater than nodes should have the greater than bit marked
		 * and merged, during transitive closure, with not equal or greater than
		 * bits from equal relation.
		 */
		private BitSet greater;

		/**
		 * Relations indicating set of less than or equal relations, according
		 * to transitive closure definition, of this node.
		 * Immediate less than or equal nodes should have the less than or equal bit marked
		 * and merged, during transitive closure, with equal bits from equal
		 * relation.
		 */
		private BitSet lessOrEqual;

		/**
		 * Relations indicating set of greater than or equal relations, according
		 * to transitive closure definition, of this node.
		 * Immediate greater than or equal nodes should have the greater than or
		 * equal bit marked and merged, during transitive closure, with equal
		 * bits from equal relation.
		 */
		private BitSet greaterOrEqual;

		/**
		 * Create a new empty node for graph constraints.
		 * @param index node corresponding index in graph.
		 */
		private Node(int index) {
			// Every set is read from this node's side: less holds the nodes it is less than,
			// greater holds the nodes it is greater than, and likewise for lessOrEqual and
			// greaterOrEqual. So for a > b, b.less gets a and a.greater gets b. After a merge, a
			// node's own index may be in its equal set.
			this.index = index;
			equal = new BitSet();
			notEqual = new BitSet();
			less = new BitSet();
			greater = new BitSet();
			lessOrEqual = new BitSet();
			greaterOrEqual = new BitSet();
		}

		/**
		 * Merge equal constraint with other node as a new constraint.
		 * This also applies propagation of all equal constraints, from
		 * both sides, in order to update doing a transitive closure.
		 * @see #checkConsistency()
		 * @param other node with which we have a new equal relation.
		 * @param consistencyCheck if node should check consistency for
		 * itself after the operation.
		 */
		public void mergeEqual(Node other, boolean consistencyCheck) {
			// first step: push forward the equality relation, preparing
			// all relations of both nodes equal relation for merge
			for (int i = greater.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = greater.nextSetBit(i + 1)) {
				// transitively add all greater relations of this node
				// as greater relations of other node;
				// this is a bit expensive as it calls merge method for some
				// nodes yet not merged but it's still ok and has the same
				// effect
				other.addGreater(nodes[i], false);
			}
			// consistencyCheck only gates these propagation loops, and checkConsistency runs at
			// the end either way. Recursive calls pass false, so propagation reaches one level
			// past the two nodes. Bits only ever hold indexes of created nodes, so nodes[i] is not
			// null. less and lessOrEqual are not walked here; they reach the two nodes only
			// through the ORs in the third step.
			for (int i = other.greater.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = other.greater.nextSetBit(i + 1)) {
				// transitively add all greater relations of other node
				// as greater relations of this node;
				// this also calls merge method for some
				// nodes yet not merged but it's still ok and has the same
				// effect
				addGreater(nodes[i], false);
			}
			for (int i = greaterOrEqual.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = greaterOrEqual.nextSetBit(i + 1)) {
				// transitively add all greater equal relations of this node
				// as greater equal relations of other node;
				// this also calls merge method for some
				// nodes yet not merged but it's still ok and has the same
				// effect
				other.addGreaterOrEqual(nodes[i], false);
			}
			for (int i = other.greaterOrEqual.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = other.greaterOrEqual.nextSetBit(i + 1)) {
				// transitively add all greater equal relations of other node
				// as greater equal relations of this node;
				// this also calls merge method for some
				// nodes yet not merged but it's still ok and has the same
				// effect
				addGreaterOrEqual(nodes[i], false);
			}
			for (int i = notEqual.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = notEqual.nextSetBit(i + 1)) {
				// transitively add all not equal relations of this node
				// as not equal relations of other node;
				// this also calls merge method for some
				// nodes yet not merged but it's still ok and has the same
				// effect
				other.addNotEqual(nodes[i], false);
			}
			for (int i = other.notEqual.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = other.notEqual.nextSetBit(i + 1)) {
				// transitively add all not equal relations of other node
				// as not equal relations of this node;
				// this also calls merge method for some
				// nodes yet not merged but it's still ok and has the same
				// effect
				addNotEqual(nodes[i], false);
			}
			for (int i = other.equal.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = other.equal.nextSetBit(i + 1)) {
				// transitively add all equal relations of other node
				// as equal relations of this node;
				// this also calls merge method for some
				// nodes yet not merged but it's still ok and has the same
				// effect
				mergeEqual(nodes[i], false);
			}
			for (int i = equal.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = equal.nextSetBit(i + 1)) {
				// transitively add all equal relations of this node
				// as equal relations of other node;
				// this also calls merge method for some
				// nodes yet not merged but it's still ok and has the same
				// effect
				other.mergeEqual(nodes[i], false);
			}

			// second step: merge equality relations from both nodes
			equal.set(other.index);
			// Each node first gets the other's index, then the two ORs make both equal sets the
			// same union. With the flag false, nodes 3 and 4 holding {1} and {2} both end with {1,
			// 2, 3, 4}.
			other.equal.set(this.index);
			this.equal.or(other.equal);
			other.equal.or(this.equal);

			// third step: apply transitive closure for relations from
			// this node to be applied to equality from other node
			this.notEqual.or(other.notEqual);
			// ORing both ways leaves the two nodes with identical relation sets; only these two
			// nodes are changed here.
			other.notEqual.or(this.notEqual);
			this.less.or(other.less);
			other.less.or(this.less);
			this.greater.or(other.greater);
			other.greater.or(this.greater);
			this.lessOrEqual.or(other.lessOrEqual);
			other.lessOrEqual.or(this.lessOrEqual);
			this.greaterOrEqual.or(other.greaterOrEqual);
			other.greaterOrEqual.or(this.greaterOrEqual);

			// fourth and last step: check consistency of this node relations
			// with its relations after merging
			this.checkConsistency();
			other.checkConsistency();
		}

		/**
		 * Merge greater than constraint with other node as a new constraint.
		 * This also applies propagation of all equal and less constraints, from
		 * both sides, in order to update doing a transitive closure.
		 * @see #checkConsistency()
		 * @param other node with which we have a new greater relation.
		 * @param consistencyCheck if node should check consistency for
		 * itself after the operation.
		 */
		public void addGreater(Node other, boolean consistencyCheck) {
			// first step: push forward the greater than relation, applying
			// all less and equal relations of this node to inherit new
			// created greater relation from other node
			for (int i = less.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = less.nextSetBit(i + 1)) {
				// transitively add greater node to all less nodes
				// of this node;
				// this is a bit expensive as it calls addGreater method for some
				// nodes yet not added as greater but it's still ok and has the same
				// effect
				nodes[i].addGreater(other, false);
			}
			// As in the less loop above, a node at or above this one is strictly above other, so
			// it gets addGreater, not addGreaterOrEqual.
			for (int i = lessOrEqual.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = lessOrEqual.nextSetBit(i + 1)) {
				// transitively add greater node to all less or equal nodes
				// of this node;
				// this also calls addGreater method for some
				// nodes yet not added as greater but it's still ok and has the
				// same effect
				nodes[i].addGreater(other, false);
			}
			for (int i = equal.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = equal.nextSetBit(i + 1)) {
				// transitively add greater node to all equal nodes
				// of this node;
				// this also calls addGreater method for some
				// nodes yet not added as greater but it's still ok and has the
				// same effect
				nodes[i].addGreater(other, false);
			}
			// symmetric to above propagation add
			for (int i = other.greater.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = other.greater.nextSetBit(i + 1)) {
				// transitively add all greater relations of other node
				// as greater relations of this node;
				// this is a bit expensive as it calls addGreater method for some
				// nodes yet not added as greater but it's still ok and has the
				// same effect
				addGreater(nodes[i], false);
			}
			// A node at or below other is strictly below this one, so this uses addGreater here
			// too.
			for (int i = other.greaterOrEqual.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = other.greaterOrEqual.nextSetBit(i + 1)) {
				// transitively add all greater or equal relations of other node
				// as greater relations of this node;
				// this also calls method addGreater for some
				// nodes yet not added as being greater but it's still ok and has the
				// same effect
				addGreater(nodes[i], false);
			}
			for (int i = other.equal.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = other.equal.nextSetBit(i + 1)) {
				// transitively add all equal relations of other node
				// as greater relations of this node;
				// this also calls method addGreater for some
				// nodes yet not added as being greater but it's still ok and has the
				// same effect
				addGreater(nodes[i], false);
			}

			// second step: set this node to be greater than other node
			other.less.set(this.index);
			this.greater.set(other.index);

			// third step: apply transitive closure for relations from
			// this node to be applied to greater than from other node
			other.less.or(this.less);
			// Everything above this node is also above other, and everything below other is also
			// below this node. For example, after 2 > 1, the call 1 > 0 leaves node 0 with less =
			// {1, 2}.
			this.greater.or(other.greater);
			other.less.or(this.equal);
			this.greater.or(other.equal);

			// fourth and last step: check consistency of this node relations
			// with its relations after merging
			this.checkConsistency();
			other.checkConsistency();
		}

		/**
		 * Merge greater than or equal constraint with other node as a new
		 * constraint.
		 * This also applies propagation of all equal and less constraints, from
		 * both sides, in order to update doing a transitive closure.
		 * @see #checkConsistency()
		 * @param other node with which we have a new greater or equal relation.
		 * @param consistencyCheck if node should check consistency for
		 * itself after the operation.
		 */
		public void addGreaterOrEqual(Node other, boolean consistencyCheck) {
			// first step: push forward the greater than or equal relation,
			// applying all less and equal relations of this node to inherit
			// new created greater relation from other node
			for (int i = less.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = less.nextSetBit(i + 1)) {
				// transitively add greater node to all less nodes
				// of this node;
				// this is a bit expensive as it calls addGreater method for some
				// nodes yet not added as greater but it's still ok and has the same
				// effect
				nodes[i].addGreater(other, false);
			}
			// A node this one is less than stays strictly above other, so the less loop above uses
			// addGreater; a lessOrEqual node keeps only >=.
			for (int i = lessOrEqual.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = lessOrEqual.nextSetBit(i + 1)) {
				// transitively add greater or equal node to all less or equal nodes
				// of this node;
				// this also calls addGreaterOrEqual method for some
				// nodes yet not added as greater but it's still ok and has the
				// same effect
				nodes[i].addGreaterOrEqual(other, false);
			}
			// symmetric to above propagation add
			for (int i = other.greater.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = other.greater.nextSetBit(i + 1)) {
				// transitively add all greater relations of other node
				// as greater relations of this node;
				// this is a bit expensive as it calls addGreater method for some
				// nodes yet not added as greater but it's still ok and has the
				// same effect
				addGreater(nodes[i], false);
			}
			for (int i = other.greaterOrEqual.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = other.greaterOrEqual.nextSetBit(i + 1)) {
				// transitively add all greater or equal relations of other node
				// as greater or equal relations of this node;
				// this also calls method addGreaterOrEqual for some
				// nodes yet not added as being greater or equal but it's still
				// ok and has the same effect
				addGreaterOrEqual(nodes[i], false);
			}
			for (int i = equal.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = equal.nextSetBit(i + 1)) {
				// transitively add greater or equal node to all equal nodes
				// of this node;
				// this also calls addGreaterOrEqual method for some
				// nodes yet not added as greater but it's still ok and has the
				// same effect
				nodes[i].addGreaterOrEqual(other, false);
			}
			for (int i = other.equal.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = other.equal.nextSetBit(i + 1)) {
				// transitively add all equal relations of other node
				// as greater or equal relations of this node
				addGreaterOrEqual(nodes[i], false);
			}

			// second step: set this node to be greater than or equal to other node
			other.lessOrEqual.set(this.index);
			// No equality is inferred from a >= b together with b >= a, and checkConsistency
			// accepts that pair.
			this.greaterOrEqual.set(other.index);

			// third step: apply transitive closure for relations from
			// this node to be applied to greater than or equal from other node
			other.lessOrEqual.or(this.lessOrEqual);
			this.greaterOrEqual.or(other.greaterOrEqual);

			// fourth: apply input greater or equal relation to more strong
			// implied relations like less from other node
			other.lessOrEqual.or(this.equal);
			this.greaterOrEqual.or(other.equal);
			// A strict relation passing through >= stays strict: a node above this one is above
			// other, and a node below other is below this one.
			other.less.or(this.less);
			this.greater.or(other.greater);

			// fifth and last step: check consistency of this node relations
			// with its relations after merging
			this.checkConsistency();
			other.checkConsistency();
		}

		/**
		 * Merge not equal constraint with other node as a new constraint.
		 * This also applies propagation of all equal constraints, from
		 * both sides, in order to update doing a transitive closure.
		 * @see #checkConsistency()
		 * @param other node with which we have a new not equal relation.
		 * @param consistencyCheck if node should check consistency for
		 * itself after the operation.
		 */
		public void addNotEqual(Node other, boolean consistencyCheck) {
			// first step: push forward the not equal relation to all
			// equal nodes of this node
			for (int i = equal.nextSetBit(0); consistencyCheck && i >= 0 &&
					i < nodes.length; i = equal.nextSetBit(i + 1)) {
				// transitively add not equal to other node to all equal nodes
				// of this node;
				// this also calls addNotEqual method for some
				// nodes yet not added as not equal but it's still ok and has the
				// same effect
				nodes[i].addNotEqual(other, false);
			}

			// mark not equal relations
			other.notEqual.set(this.index);
			// Both nodes get each other's index. The loop above visits only nodes equal to this
			// one; nodes equal to other get no bit here, though this node receives all of them
			// through the OR below.
			this.notEqual.set(other.index);

			// test for equality applying
			other.notEqual.or(this.equal);
			this.notEqual.or(other.equal);

			// check consistency for this added value
			this.checkConsistency();
			other.checkConsistency();
		}

		/**
		 * Actual contradiction check method. This will check consistency of node
		 * relations and raise a detailed exception message in case of
		 * contradiction.
		 */
		private void checkConsistency() {
			// if it's equal with none of its less or greater relations
			// as less and greater relations are already transitive closure
			BitSet noViolation = BitSet.valueOf(equal.toLongArray());
			// valueOf(toLongArray()) copies the set, so and() leaves the relation itself
			// unchanged. Each check intersects two sets that must stay disjoint, and only the
			// lowest offending index is reported. lessOrEqual with greaterOrEqual is not checked,
			// and neither OrEqual set is checked against equal, because these pairs are consistent
			// with equal values.
			noViolation.and(less);
			if (!noViolation.isEmpty()) {
				// found violation
				int i = noViolation.nextSetBit(0);
				throw new ContradictionException("(I_" + i + " > I_" + index +
						") & (I_" + i + " == I_" + index + ")");
			}

			// it should not be equal with any not equal relation
			noViolation = BitSet.valueOf(equal.toLongArray());
			noViolation.and(notEqual);
			if (!noViolation.isEmpty()) {
				// found violation
				int i = noViolation.nextSetBit(0);
				throw new ContradictionException("(I_" + i + " != I_" + index +
						") & (I_" + i + " == I_" + index + ")");
			}

			// should not be less and greater
			noViolation = BitSet.valueOf(less.toLongArray());
			noViolation.and(greater);
			if (!noViolation.isEmpty()) {
				// found violation
				int i = noViolation.nextSetBit(0);
				throw new ContradictionException("(I_" + i + " < I_" + index +
						") & (I_" + i + " > I_" + index + ")");
			}

			// should not be less and greater or equal 
			noViolation = BitSet.valueOf(less.toLongArray());
			noViolation.and(greaterOrEqual);
			if (!noViolation.isEmpty()) {
				// found violation
				int i = noViolation.nextSetBit(0);
				throw new ContradictionException("(I_" + i + " < I_" + index +
						") & (I_" + i + " >= I_" + index + ")");
			}

			// should not be less or equal and greater
			noViolation = BitSet.valueOf(lessOrEqual.toLongArray());
			noViolation.and(greater);
			if (!noViolation.isEmpty()) {
				// found violation
				int i = noViolation.nextSetBit(0);
				throw new ContradictionException("(I_" + i + " <= I_" + index +
						") & (I_" + i + " > I_" + index + ")");
			}

			// should not be equal and greater
			noViolation = BitSet.valueOf(equal.toLongArray());
			// An index in greater belongs to a node below this one, hence the < in the message.
			noViolation.and(greater);
			if (!noViolation.isEmpty()) {
				// found violation
				int i = noViolation.nextSetBit(0);
				throw new ContradictionException("(I_" + i + " < I_" + index +
						") & (I_" + i + " == I_" + index + ")");
			}
		}
	}
}
