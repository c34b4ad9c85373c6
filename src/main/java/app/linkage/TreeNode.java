/*
 * Plain tree node holding a parent link, a depth and a label, all set at construction.
 */
package app.linkage;

final class TreeNode {
	TreeNode parent;

	int depth;

	String label;

	TreeNode(TreeNode parent, int depth, String label) {
		this.parent = parent;
		this.depth = depth;
		this.label = label;
	}
}
