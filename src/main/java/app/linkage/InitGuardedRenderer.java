/*
 * Gives every callback of a node state an empty body, so a subclass overrides only the steps and
 * inputs it cares about. The node-step methods prepare, enter and dispatch do nothing and throw
 * nothing. isRunning reports true, so the state accepts input by default. All input callbacks
 * ignore what they are given.
 */
package app.linkage;

/**
 * The base of a node state: ignores the input and the enter, leave and prepare calls, and accepts input.
 */
public abstract class InitGuardedRenderer implements NodeState {

    @Override
    public void prepare(GameContext ctx, EventNode node) throws FlaggedException {
    }

    @Override
    public void enter(GameContext ctx, EventNode node) throws FlaggedException {
    }

    @Override
    public void dispatch(GameContext ctx, EventNode node) throws FlaggedException {
    }

    @Override
    public void setInput(InputEvent2 input) {
    }

    /**
     * When the enabled check goes through isRunning, as InputReceiver's default does, InputEvent2
     * hands this state every event instead of skipping it.
     */
    @Override
    public boolean isRunning() {
        return true;
    }

    @Override
    public void onInputStarted() {
    }

    @Override
    public void onInputEnded() {
    }

    @Override
    public void onKeyPressed(int key, char c) {
    }

    @Override
    public void onKeyReleased(int key, char c) {
    }

    @Override
    public void onMousePressed(int button, int x, int y) {
    }

    @Override
    public void onMouseReleased(int button, int x, int y) {
    }

    @Override
    public void onMouseClicked(int button, int x, int y, int clickCount) {
    }

    @Override
    public void onMouseMoved(int oldX, int oldY, int newX, int newY) {
    }

    @Override
    public void onMouseDragged(int oldX, int oldY, int newX, int newY) {
    }

    @Override
    public void onScroll(int change) {
    }

    /**
     * Each direction's press handler comes first and its release handler next (left is onMoveLeft
     * then onCancel), so overriding only the press still ignores releases.
     */
    @Override
    public void onMoveLeft(int controller) {
    }

    @Override
    public void onCancel(int controller) {
    }

    @Override
    public void onMoveRight(int controller) {
    }

    @Override
    public void onAdvance(int controller) {
    }

    @Override
    public void onMoveUp(int controller) {
    }

    @Override
    public void onSelect(int controller) {
    }

    @Override
    public void onMoveDown(int controller) {
    }

    @Override
    public void onEnd(int controller) {
    }

    /**
     * A subclass that tracks held buttons must override both pressed and released, or a button can
     * stay recorded as held.
     */
    @Override
    public void onButtonPressed(int controller, int button) {
    }

    @Override
    public void onButtonReleased(int controller, int button) {
    }
}
