package app.linkage;

public class ToggleWidget3 extends Widget3 {
    private LinkerBase setting;
    private String label21;
    private float scale;
    private boolean on, hovered;
    private DraggableEntity target = null;

    public ToggleWidget3(LinkerBase setting, float scale) {
        this.setting = setting;
        this.label21 = setting.getLabel();
        this.on = setting.isEnabled();
        this.scale = scale;
    }

    public ToggleWidget3(LinkerBase setting) {
        this(setting, 1.0F);
    }

    @Override
    public void reset() {
        if(hovered && !containsMouse()) hovered = false;
        syncState();
    }

    private void toggle() {
        on = !on;
        setting.setEnabled(on);
        if(target != null) applyToTarget();
    }

    @Override
    public double getThrottle() {
        return 26;
    }

    @Override
    public double getSpeed() {
        return 26;
    }

    @Override
    public void start() {
        RenderUtil.drawRoundedRectSimple(getGear() + 5, getRpm(), getWidth() - 3, getHeight() - 3, on ? Palette2.getAccent() : hovered ? Palette2.hoverFill : Palette2.idleFill);
        RenderUtil.drawStringScaled(label21, getGear() + getWidth() / 2.0 + 3, getRpm() + getHeight() / 2.0 - 2, 8.0F * scale, 8.0F * scale, on || hovered ? Palette2.textHighlight : Palette2.textNormal);
    }

    @Override
    public void pause() {
    }

    @Override
    public void stop() {
        hovered = true;
    }

    @Override
    public void addListener(DynamicLinker10 event) {
        if(event.getPayload().equals(MouseButton.LEFT_CLICK)) {
            toggle();
        }
    }

    public ToggleWidget3 setTarget(DraggableEntity target) {
        this.target = target;
        return this;
    }

    private void syncState() {
        if(setting.isEnabled() != on) toggle();
    }

    public void applyToTarget() {
        if(target == null) return;
        target.setVisible(on);
        target.setLocked(true);
        target.register();
        ScaledDisplay cursor = PlayerState.createCursor();
        // move the target back on screen when it lies outside
        if(target.getY() > cursor.getHeight() || target.getY() < 0) {
            target.setBrake(cursor.getHeight() / 2);
        }
        if(target.getX() > cursor.getWidth() || target.getX() < 0) {
            target.setThrottle((double) (cursor.getWidth() / 2));
        }
        if(target instanceof ResizableWidget) {
            ResizableWidget resizable = (ResizableWidget) target;
            resizable.clearDragging();
            resizable.getHandles().setActive(false);
        }
    }
}
