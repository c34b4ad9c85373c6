package app.linkage;

class FrameListener implements Receiver {
    final MovementPacketModule context;

    FrameListener(MovementPacketModule context) {
        this.context = context;
    }

    @Override
    public void accept(BoardView view) {
        ((Module)this.context.stateMachine.getTarget()).update(this.context.stateMachine.getCurrent().getValue());
    }
}
