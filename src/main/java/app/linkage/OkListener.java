package app.linkage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The OK button of a MessageDialog: marks the dialog as accepted and closes it.
 */
class OkListener implements ActionListener {

    final MessageDialog dialog;

    OkListener(MessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        dialog.closed = true;
        dialog.dispose();
    }
}
