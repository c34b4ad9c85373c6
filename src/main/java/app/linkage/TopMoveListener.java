package app.linkage;

/**
 * A listener which raises the target window and moves it to the front of the window list when button 0 is
 * pressed, unless some window is already enabled.
 */
class TopMoveListener implements Listener4 {
    final DraggableWindow2 target;

    TopMoveListener(DraggableWindow2 window) {
        target = window;
    }

    @Override
    public void onEvent(BoardView view, int x, int y, int button) {
        // Only button 0 raises the window, and any enabled window blocks the move.
        if (button == 0) {
            boolean isWindowOpened = false;
            for (DraggableWindow window : AppContext.instance.getWindowManager().getWindows()) {
                if (window.isEnabled4()) {
                    isWindowOpened = true;
                }
            }
            if (!isWindowOpened) {
                target.setRaised(true);
                // Removing first keeps the window listed once; index 0 is the front of the list.
                AppContext.instance.getWindowManager().getWindows().remove(target);
                AppContext.instance.getWindowManager().getWindows().add(0, target);
            }
        }
    }
}
