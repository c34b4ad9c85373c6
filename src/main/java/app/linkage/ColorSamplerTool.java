/*
 * A hidden command that, when activated with entered text, registers a colour filter for that text
 * with the app's listeners, then clears the text. Throttle, speed and width are fixed values, and
 * stopping resets the animator only when needsReset is set.
 */
package app.linkage;

public class ColorSamplerTool extends BaseCommand {
    private boolean needsReset = false;

    public ColorSamplerTool(String name) {
        super(name);
        
        setDrawable(false);
    }
    
    @Override
    public void onActivate() {
        // With no text, the text is cleared and nothing is registered.
        if (!hasText()) {
            setText("");
            return;
        }
        // The filter gets a random pastel colour. After it is added, the parent must be a
        // ReflectiveLinkageRegistry, or the cast throws, so its handlers are registered again.
        ColorFilter filter = new ColorFilter(getText(), ColorUtils.randomPastelColor().getRGB());
        AppController2.instance.getListeners().add(filter);
        ((ReflectiveLinkageRegistry)getParent()).registerHandlers();
        setText("");
    }

    @Override
    public double getThrottle() {
        return 20;
    }

    @Override
    public double getSpeed() {
        return 110;
    }

    @Override
    public void stop() {
        if (needsReset) {
            animator.reset();
            needsReset = false;
        }
        super.stop();
    }
    
    @Override
    public double getWidth() {
        return 110;
    }
}
