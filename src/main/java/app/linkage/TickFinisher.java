/*
 * Callback3 adapter that toggles the wrapped widget whenever a submitted event's third argument is
 * zero.
 */
package app.linkage;

class TickFinisher implements Callback3 {

    final ToggleWidget target;

    TickFinisher(ToggleWidget widget) {
        this.target = widget;
    }

    @Override
    public void onTextSubmit(int arg1, int arg2,
            int arg3) {
        if (arg3 == 0) {
            target.toggle();
        }
    }
}
