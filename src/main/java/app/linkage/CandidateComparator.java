package app.linkage;

import java.util.Comparator;

class CandidateComparator implements Comparator<ConfigEntry>
{
    final AccountListScreen owner;
    
    CandidateComparator(final AccountListScreen owner) {
        this.owner = owner;
    }
    
    @Override
    public int compare(final ConfigEntry o1, final ConfigEntry o2) {
        return (o1.getRank() == o2.getRank()) ? 0 : ((o1.getRank() > o2.getRank()) ? -1 : 1);
    }
}
