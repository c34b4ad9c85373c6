/*
 * Calls TargetUtils.update before completing through the base fire.
 */
package app.linkage;

public class WorldRenderCleanupEvent extends Event2 {

    @Override
    public boolean fire() {
        TargetUtils.update();
        return super.fire();
    }
}
