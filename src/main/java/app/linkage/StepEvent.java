/*
 * Cancels itself on every fire and returns the resulting cancelled state, without calling any
 * module.
 */
package app.linkage;

public class StepEvent extends Event2 {

    @Override
    public boolean fire() {
        setCancelled(true);
        return isCancelled();
    }
}
