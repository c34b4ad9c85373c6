/*
 * Cancels itself while the AppController2 instance reports it is not loaded, then completes
 * through the base fire.
 */
package app.linkage;

public class ConnectionCheckEvent extends Event2 {
    @Override
    public boolean fire() {
        if (!AppController2.instance.isLoaded()) setCancelled(true);
        return super.fire();
    }
}
