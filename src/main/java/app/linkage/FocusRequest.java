package app.linkage;

import javax.swing.JComponent;

/**
 * Gives the keyboard focus to a setting's input field once its dialog is shown.
 */
class FocusRequest implements Runnable {

    final PromptField owner;
    final JComponent component;

    FocusRequest(PromptField owner, JComponent component) {
        this.owner = owner;
        this.component = component;
    }

    @Override
    public void run() {
        component.requestFocusInWindow();
    }
}
