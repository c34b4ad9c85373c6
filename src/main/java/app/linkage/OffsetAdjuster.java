package app.linkage;

class OffsetAdjuster implements Receiver {
    final Workspace owner;

    OffsetAdjuster(Workspace owner) {

        this.owner = owner;
    }

    @Override
    public void accept(BoardView view) {
        Workspace.getScrollBarOf(owner).setOffsetX((float)view.getAngle() - 8f);

        Workspace.getScrollBarOf(owner).setOffsetY((float)-(view.getY() / 2.0) - 3.25f);
    }
}
