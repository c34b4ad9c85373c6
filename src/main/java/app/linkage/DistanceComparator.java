package app.linkage;

import java.util.Comparator;

// Orders items by descending distance.
class DistanceComparator implements Comparator<Item>
	{

		final LocalPlayer distances;
        final PlayerEsp context;
		DistanceComparator(PlayerEsp context, LocalPlayer distances)
		{
            this.context = context;
            this.distances = distances;
		}

        public int compare(Item lhs, Item rhs) {
           return Double.compare(distances.distanceTo(rhs), distances.distanceTo(lhs));
        }
    }
