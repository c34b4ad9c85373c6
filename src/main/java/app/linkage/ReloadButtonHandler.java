/*
 * Submit listener that asks the shared controller to reload, but only when the third argument is
 * zero.
 */
package app.linkage;

class ReloadButtonHandler implements TextSubmitListener {

    @Override
    public void onTextSubmit(
            int i, int j, int k) {
        if (k == 0)
            AppController2.instance.reload();
    }

    final ThemedPanel panel;

    ReloadButtonHandler(ThemedPanel c1) {
        super();
        panel = c1;
    }
}
