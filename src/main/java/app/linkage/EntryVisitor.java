package app.linkage;

/**
 * Callback with a single method that receives a Widget.
 */
interface EntryVisitor {
	void visit(Widget clip);
}
