/*
 * Orders requests by value, highest first, but only when both are sortable, neither is fixed and
 * neither is a resizable widget; every other pair compares equal.
 */
package app.linkage;

import app.Request;

import java.util.Comparator;

class ValueComparator2 implements Comparator<Request> {
	final ActionContext owner;
	ValueComparator2(ActionContext owner) {

		super();
		this.owner = owner;

	}
	@Override
	public int compare(Request o1, Request o2) {
		if (o1 instanceof ResizableWidget || o2 instanceof ResizableWidget) {
			return 0;
		}
		if (o1.getValue() == o2.getValue()) {
			return 0;
		}
		if (o1.isFixed() || o2.isFixed()) {
			return 0;
		}
		if (o1.isSortable() && o2.isSortable()) {
			return Double.compare(o2.getValue(), o1.getValue());
		}
		return 0;
	}
}
