package app.linkage;

/** The type of a constructor's extra parameter that only tells that constructor apart; callers pass null. */
final class UnusedPlaceholder {
    private UnusedPlaceholder() {
    }
}
