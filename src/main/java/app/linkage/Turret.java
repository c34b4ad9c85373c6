package app.linkage;

public class Turret extends DraggableWindow {

    private Workspace target;

    public Turret() {
        super(Strings.get(1305), false);
        getInnerPanel().setLayout(new GridLayout2(0, 0, 1, 1, new Bounds2(0, 0, 0, 0)));
        setToggleVisible(false);
        setOpen(false);
        setEnabled(true);
    }

    @Override
    public void reset() {
        super.reset();
        if (target != null && !target.isOpen()) {
            setTarget(null);
        }
        if (target == null) {
            return;
        }
        final DraggableWindow workspaceWindow = target.getWindow();
        final int maxY = (int) (workspaceWindow.getY() + workspaceWindow.getHeight()) - 5;
        setX(target.getX() + target.getWidth() + 5);
        setY(Math.min(target.getY(), maxY));
    }

    public void setTarget(Workspace target) {
        getInnerPanel().removeAll();
        if (target == this.target) {
            target = null;
        }
        this.target = target;
        if (target == null) {
            setEnabled(false);
        } else {
            setEnabled(true);
            getInnerPanel().add(target.getScreen());
        }
    }

    @Override
    public void setVisible(boolean b) {
        if (target == null) {
            return;
        }
        GameHud.instance.colorFor(this);
        super.setVisible(true);
    }

    @Override
    public boolean isOutOfBounds() {
        return false;
    }
}
