package app.linkage;

import java.util.Comparator;

class KeyComparator implements Comparator {
    final AimAssist source;

    private KeyComparator(AimAssist source) {
        this.source = source;
    }

    KeyComparator(AimAssist source, Placeholder placeholder) {
        this(source);
    }

    @Override // java.util.Comparator
    public int compare(Object obj, Object obj2) {
        VersionedPrefs settings = PlayerState.getSettings();
        return Integer.compare(TargetUtils.sortKey(settings, (EntityHandle2) obj), TargetUtils.sortKey(settings, (EntityHandle2) obj2));
    }
}
