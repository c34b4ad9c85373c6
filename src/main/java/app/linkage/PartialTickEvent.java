/*
 * Delivers a MotionHandle for the client player and the partial tick time, along with the wrapped
 * event, to each enabled module. fire returns the cancelled state once every enabled module has
 * seen it.
 */
package app.linkage;

public class PartialTickEvent extends ForgeWrapperEvent {
    private final MotionHandle clientPlayer;
    private final float partial;

    public PartialTickEvent(ChatWrapper forgeEvent, MotionHandle clientPlayer, float partialTickTime) {
        super(forgeEvent);
        this.clientPlayer = clientPlayer;
        this.partial = partialTickTime;
    }

    @Override
    public boolean fire() {
        for (Module module : AppController2.instance.getModules().getModules())
        {
            if (module.isEnabled())
                module.onEvent(this);
        }
        return isCancelled();
    }

    public MotionHandle getClientPlayer() {
        return clientPlayer;
    }

    public float getPartial() {
        return partial;
    }
}
