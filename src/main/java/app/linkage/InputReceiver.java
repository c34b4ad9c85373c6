package app.linkage;

/**
 * The input callbacks under the names EventNode and its states use; a third naming of {@link Listener5}.
 * The defaults pass InputEvent2's calls (the BaseScene names) on to these names. Controller directions:
 * pressed is onMoveLeft/onMoveRight/onMoveUp/onMoveDown, released is onCancel/onAdvance/onSelect/onEnd.
 */
public interface InputReceiver extends Listener5 {

    /** Called with the input the receiver is added to. */
    void setInput(InputEvent2 input);

    /** Whether the receiver accepts input now. */
    boolean isRunning();

    /** Called at the start of each frame's events. */
    void onInputStarted();

    /** Called after each frame's events. */
    void onInputEnded();

    void onKeyPressed(int key, char c);

    void onKeyReleased(int key, char c);

    void onMousePressed(int button, int x, int y);

    void onMouseReleased(int button, int x, int y);

    void onMouseClicked(int button, int x, int y, int clickCount);

    void onMouseMoved(int oldX, int oldY, int newX, int newY);

    void onMouseDragged(int oldX, int oldY, int newX, int newY);

    /** The mouse wheel turned; positive away from the user. */
    void onScroll(int change);

    void onMoveLeft(int controller);

    void onCancel(int controller);

    void onMoveRight(int controller);

    void onAdvance(int controller);

    void onMoveUp(int controller);

    void onSelect(int controller);

    void onMoveDown(int controller);

    void onEnd(int controller);

    void onButtonPressed(int controller, int button);

    void onButtonReleased(int controller, int button);

    @Override
    default boolean isEnabled() {
        return isRunning();
    }

    @Override
    default void onInput(InputEvent2 input) {
        setInput(input);
    }

    @Override
    default void onShowHook() {
        onInputStarted();
    }

    @Override
    default void onPauseHook() {
        onInputEnded();
    }

    @Override
    default void onKeyHook(int key, char c) {
        onKeyPressed(key, c);
    }

    @Override
    default void onCharHook(int key, char c) {
        onKeyReleased(key, c);
    }

    @Override
    default void onScrollHook(int button, int x, int y) {
        onMousePressed(button, x, y);
    }

    @Override
    default void onMoveHook(int button, int x, int y) {
        onMouseReleased(button, x, y);
    }

    @Override
    default void onDrawHook(int button, int x, int y, int clickCount) {
        onMouseClicked(button, x, y, clickCount);
    }

    @Override
    default void onResizeHook(int oldX, int oldY, int newX, int newY) {
        onMouseMoved(oldX, oldY, newX, newY);
    }

    @Override
    default void onLayoutHook(int oldX, int oldY, int newX, int newY) {
        onMouseDragged(oldX, oldY, newX, newY);
    }

    @Override
    default void onFocusHook(int change) {
        onScroll(change);
    }

    @Override
    default void pressKey(int controller) {
        onMoveLeft(controller);
    }

    @Override
    default void releaseKey(int controller) {
        onCancel(controller);
    }

    @Override
    default void setDown(int controller) {
        onMoveRight(controller);
    }

    @Override
    default void clearDown(int controller) {
        onAdvance(controller);
    }

    @Override
    default void activate(int controller) {
        onMoveUp(controller);
    }

    @Override
    default void deactivate(int controller) {
        onSelect(controller);
    }

    @Override
    default void markNew(int controller) {
        onMoveDown(controller);
    }

    @Override
    default void unmarkNew(int controller) {
        onEnd(controller);
    }

    @Override
    default void markCell(int controller, int button) {
        onButtonPressed(controller, button);
    }

    @Override
    default void clearCell(int controller, int button) {
        onButtonReleased(controller, button);
    }
}
