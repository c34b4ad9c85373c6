/*
 * Orders layout nodes nearest-first by their distance toward the stored sort key.
 */
package app.linkage;

import java.util.Comparator;

class EntryComparator implements Comparator<LayoutNode> {
	final VersionedPrefs sortKey;
	final EspModule2 owner;

	EntryComparator(EspModule2 owner, VersionedPrefs sortKey) {
		this.owner = owner;
		this.sortKey = sortKey;
	}

	@Override
	public int compare(final LayoutNode first, final LayoutNode second) {
		// Each distance is truncated to int before subtracting, so 2.7 and 2.1 compare equal.
		return (int) first.getDistanceToward(this.sortKey) - (int) second.getDistanceToward(this.sortKey);
	}
}
