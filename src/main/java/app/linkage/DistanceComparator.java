package app.linkage;

import java.util.Comparator;

// Orders items by descending distance.
class DistanceComparator implements Comparator<Item>
	{

		final VersionedPrefs distances;
        final PlayerEsp context;
		DistanceComparator(PlayerEsp context, VersionedPrefs distances)
		{
            this.context = context;
            this.distances = distances;
		}

        public int compare(Item lhs, Item rhs) {
           return Double.compare(distances.distanceTo(rhs), distances.distanceTo(lhs));
        }
    }
