/*
 * Passes the overlay's results panel to the HUD's colorFor on each event, but only while the
 * overlay's search field reports active.
 */
package app.linkage;

class UpdateDispatcher implements Receiver {
    final GameHud sink;
    final SearchOverlay source;

    UpdateDispatcher(SearchOverlay overlay, GameHud hud) {
        source = overlay;
        sink = hud;
    }

    @Override
    public void accept(Event event) {
        if (SearchOverlay.getSearchField(source).isActive()) {
            sink.colorFor(SearchOverlay.getResultsPanel(source));
        }
    }
}
