/*
 * Merges type keys that refer to each other into one result. strongConnect walks each node's
 * sources depth-first, keeping Tarjan index and lowLink values, and pops each finished component
 * into unifySources. unifySources reads every member's sources at that member's offset and picks
 * one common value. That value is either a shared target tag, CONFLICTING when the tags disagree,
 * or a class name from pickCommonName. applyTarget then shifts the value back by each member's
 * offset and stores it. Until a name is fixed, most accessors delegate to the first source.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A vertex in the type-merge graph. A node starts with a single
 * {@link NodeKey} source and accumulates further sources and candidate
 * class names. Once Tarjan's SCC pass in {@link #strongConnect} finds a
 * strongly-connected component, {@link #unifySources} collapses every node
 * in it into one common target.
 */
public class GraphNode extends BaseNode {

	/** Every key that must resolve to the same result as this node. */
	protected List<NodeKey> sources;

	/** Reverse edges: nodes whose {@code sources} contain this node. */
	protected List<GraphNode> dependents;

	/** Candidate class names added through {@link #addName}. */
	protected List<String> pendingNames;

	/** Set once a final name has been chosen for this node. */
	protected String fixedName;

	/**
	 * Starts as the seed's isResolved() value and is reset whenever a target-bearing key is
	 * applied; isResolved() reports it only while no name is fixed.
	 */
	private boolean nullable;

	// ---- Tarjan SCC working fields and resolution offset -----------------

	private int index;
	/**
	 * The smallest DFS index reachable from this node. While it differs from index, this node
	 * belongs to a component rooted further down the stack.
	 */
	private int lowLink;
	private boolean onStack;
	/**
	 * Resolution distance copied in by setOffset; unifySources resolves sources at it and
	 * applyTarget resolves at its negation.
	 */
	private int offset;

	public GraphNode(NodeKey seed) {
		this.index = 0;
		this.lowLink = 0;
		this.offset = 0;
		this.onStack = false;

		this.pendingNames = null;
		this.sources = new ArrayList<>(2);
		this.dependents = new ArrayList<>(2);

		// addSource also records this node in the seed's dependents when the seed is itself a
		// GraphNode.
		this.addSource(seed);
		this.fixedName = null;
		this.nullable = seed.isResolved();
	}

	@Override
	public String getName() {
		return (this.fixedName == null) ? this.sources.get(0).getName() : this.fixedName;
	}

	@Override
	protected GraphNode setOffset(int off) {
		this.offset = off;
		return this;
	}

	@Override
	public void addSource(NodeKey src) {
		this.sources.add(src);
		if (src instanceof GraphNode) {
			((GraphNode) src).dependents.add(this);
		}
	}

	@Override
	public TypeTag getTarget() {
		return (this.fixedName == null) ? this.sources.get(0).getTarget() : null;
	}

	@Override
	public NodeKey resolveAt(int dist) throws AppException2 {
		// Distance zero returns this node unchanged. Otherwise a node without a target becomes a
		// BranchNode if it is a branch, or a Node2 of its current name resolved at dist.
		if (dist == 0) return this;

		TypeTag ag = this.getTarget();
		if (ag == null) {
			return this.isBranch() ? new BranchNode() : new Node2(this.getName()).resolveAt(dist);
		}
		return ag.resolveAt(dist);
	}

	@Override
	public boolean isLiteral() {
		return (this.fixedName == null) && this.sources.get(0).isLiteral();
	}

	@Override
	public int getLength() {
		return (this.fixedName == null) ? this.sources.get(0).getLength() : super.getLength();
	}

	private void unifySources(List<NodeKey> group, ClassPool pool) throws AppException2 {
		Set<String> strSet = new HashSet<>();
		NodeKey tag = null;
		boolean isTblTag = false;

		for (int i = 0, sz = group.size(); i < sz; ++i) {
			GraphNode owner = (GraphNode) group.get(i);
			List<NodeKey> srcLst = owner.sources;

			for (int j = 0, m = srcLst.size(); j < m; ++j) {
				// Resolving at the owner's offset puts the sources of every member at one common
				// level, so they can be compared.
				NodeKey key = srcLst.get(j).resolveAt(owner.offset);
				NodeKey key2 = key.getTarget();

				// The first key decides the mode. A target-less key is kept as is, and if it is
				// literal the rest of this owner's sources are skipped. Otherwise the key's target
				// becomes the tag.
				if (tag == null) {
					if (key2 == null) {
						isTblTag = false;
						tag = key;
						if (key.isLiteral()) {
							break;
						}
					} else {
						isTblTag = true;
						tag = key2;
					}
				} else if ((key2 == null && isTblTag) || (key2 != null && tag != key2)) {
					isTblTag = true;
					tag = PrimitiveTypes.CONFLICTING;
					break;
				}

				// Only target-less, non-branch keys give candidate names for pickCommonName.
				if (key2 == null && !key.isBranch()) {
					strSet.add(key.getName());
				}
			}
		}

		if (isTblTag) {
			this.nullable = tag.isResolved();
			this.applyTarget(group, tag);
		} else {
			String nm = this.pickCommonName(group, strSet, pool);
			this.applyTarget(group, new Node2(nm));
		}
	}

	private void applyTarget(List<NodeKey> group, NodeKey candidate) throws AppException2 {
		for (int i = 0, sz = group.size(); i < sz; ++i) {
			GraphNode owner = (GraphNode) group.get(i);
			// A negative offset undoes the shift applied at unifySources, so each member gets the
			// value at its own level.
			NodeKey key = candidate.resolveAt(-owner.offset);
			TypeTag ag = key.getTarget();

			if (ag == null) {
				owner.fixedName = key.getName();
			} else {
				// A target-bearing result replaces all sources with that one key, so the
				// delegating accessors then read it.
				owner.sources.clear();
				owner.sources.add(key);
				owner.nullable = key.isResolved();
			}
		}
	}

	@Override
	String describe(Set<NodeKey> visited) {
		NodeKey src;

		// Marking visited before following the first source stops cycles. An empty, null or
		// already visited source yields "?".
		visited.add(this);
		if (this.sources.size() > 0 && (src = this.sources.get(0)) != null) {
			if (!visited.contains(src)) {
				return src.describe(visited);
			}
		}
		return "?";
	}

	private Attribute4 collectCandidates(List<? extends NodeKey> chain, ClassPool pool, Set<NodeKey> seen, Attribute4 currentBest) throws AppException2 {
		if (chain == null) {
			return currentBest;
		}

		for (int i = 0, sz = chain.size(); i < sz; ++i) {
			GraphNode owner = (GraphNode) chain.get(i);
			// Reaching an already seen node ends this whole walk, not just this entry.
			if (!seen.add(owner)) {
				return currentBest;
			}

			if (owner.pendingNames != null) {
				for (int j = 0, m = owner.pendingNames.size(); j < m; ++j) {
					String nx = owner.pendingNames.get(j);
					Attribute4 cand = pool.get(nx);
					// A pending name replaces the current best only if its class reports it is
					// assignable from the current best.
					if (cand.isAssignableFrom(currentBest)) {
						currentBest = cand;
					}
				}
			}
			// Recursion follows the reverse edges, so names added on nodes that depend on this
			// chain are also considered.
			currentBest = this.collectCandidates(owner.dependents, pool, seen, currentBest);
		}
		return currentBest;
	}

	private String pickCommonName(List<NodeKey> chain, Set<String> strSet, ClassPool pool) throws AppException2 {
		Attribute4 best = null;
		Iterator<String> it = strSet.iterator();

		// No names gives null. A single name is returned without a pool lookup. Two or more names
		// are folded pairwise through commonSupertype, in the set's iteration order.
		if (strSet.size() == 0) {
			return null;
		}
		if (strSet.size() == 1) {
			return it.next();
		}

		best = pool.get(it.next());
		while (it.hasNext()) {
			String nx = it.next();
			Attribute4 cand = pool.get(nx);
			best = commonSupertype(best, cand);
		}

		// A result with no superclass, or an array whose element type has none, is refined by the
		// pending names.
		if (best.getSuperclass() == null || isSimpleType(best)) {
			best = this.collectCandidates(chain, pool, new HashSet<NodeKey>(), best);
		}

		return best.isArray() ? ClassWriter.arrayName(best) : best.getName();
	}

	private static boolean isSimpleType(Attribute4 me) throws AppException2 {
		return me.isArray() && (me.getElementType().getSuperclass() == null);
	}

	@Override
	public boolean isResolved() {
		return (this.fixedName == null) ? this.nullable : false;
	}

	@Override
	public int getCost(ConstantPool bw) {
		return (this.fixedName == null) ? this.sources.get(0).getCost(bw) : super.getCost(bw);
	}

	@Override
	public void addName(String nm, ClassPool pool) throws ParseException {
		if (this.pendingNames == null) {
			this.pendingNames = new ArrayList<>();
		}
		this.pendingNames.add(nm);
	}

	/**
	 * Runs Tarjan's strongly-connected-components algorithm from this node
	 * and, for every SCC found, unifies the members into a single type.
	 *
	 * @return the updated DFS counter.
	 */
	@Override
	public int strongConnect(List<NodeKey> chain, int counter, ClassPool pool) throws AppException2 {
		// A nonzero index means the node was already visited; indices start at 1, so 0 marks an
		// unvisited node.
		if (this.index > 0) {
			return counter;
		}

		this.lowLink = ++counter;
		this.index = counter;
		chain.add(this);
		this.onStack = true;

		for (int i = 0, sz = this.sources.size(); i < sz; ++i) {
			// setOffset passes this node's offset down to the source and returns it as a graph
			// node; a null result is skipped.
			GraphNode adjacent = this.sources.get(i).setOffset(this.offset);
			if (adjacent == null) {
				continue;
			}

			if (adjacent.index == 0) {
				counter = adjacent.strongConnect(chain, counter, pool);
				if (adjacent.lowLink < this.lowLink) {
					this.lowLink = adjacent.lowLink;
				}
			} else if (adjacent.onStack && (adjacent.index < this.lowLink)) {
				this.lowLink = adjacent.index;
			}
		}

		// This node is a component root: pop the stack down to and including it, then unify those
		// members.
		if (this.index == this.lowLink) {
			List<NodeKey> scc = new ArrayList<>();
			GraphNode top;

			do {
				top = (GraphNode) chain.remove(chain.size() - 1);
				top.onStack = false;
				scc.add(top);
			} while (top != this);

			this.unifySources(scc, pool);
		}

		return counter;
	}

	@Override
	public boolean isBranch() {
		return (this.fixedName == null) ? this.sources.get(0).isBranch() : false;
	}
}
