package app.linkage;

import java.util.Comparator;

class ItemComparator implements Comparator<Object> {
    final AimAssist2 outer;

    private ItemComparator(AimAssist2 outer) {
        this.outer = outer;
    }

    ItemComparator(AimAssist2 outer, AccessMarker marker) {
        this(outer);
    }

    @Override
    public int compare(Object t1, Object t2) {
        VersionedPrefs cache = PlayerState.getSettings();
        int type1 = TargetUtils.getPriority(cache, (EntityHandle2) t1);
        int type2 = TargetUtils.getPriority(cache, (EntityHandle2) t2);
        return Integer.compare(type1, type2);
    }
}
