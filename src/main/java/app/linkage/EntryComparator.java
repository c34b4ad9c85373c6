package app.linkage;

import java.util.Comparator;

class EntryComparator implements Comparator<Collection2> {
	final VersionedPrefs sortKey;
	final EspModule2 owner;

	EntryComparator(EspModule2 owner, VersionedPrefs sortKey) {
		this.owner = owner;
		this.sortKey = sortKey;
	}

	@Override
	public int compare(final Collection2 first, final Collection2 second) {
		// Ascending by each entry's sortKey value, cast to int before subtracting.
		return (int) first.valueFor(this.sortKey) - (int) second.valueFor(this.sortKey);
	}
}
