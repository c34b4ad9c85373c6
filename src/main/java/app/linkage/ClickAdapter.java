/*
 * Reacts to each received event by setting the target panel's enabled state from the owning
 * settings screen's scrolling flag.
 */
package app.linkage;

class ClickAdapter implements Receiver {

    final ShadowPanel panel;
    final SettingsScreen owner;

    ClickAdapter(SettingsScreen settings, ShadowPanel target) {
        owner = settings;
        panel = target;
    }

    @Override  /* Receiver */
    public void accept(Event event) {
        panel.setEnabled(SettingsScreen.getScrolling(owner));
    }
}
