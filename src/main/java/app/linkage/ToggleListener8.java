/*
 * Flips a HUD entry's selected state and keeps the menu in step with it. Selecting shows the
 * entry's module in the view and selects all; deselecting clears both. The view refreshes in
 * either case.
 */
package app.linkage;

class ToggleListener8 implements Action {
    final ProfileMenu view;
    final DraggableHudEntry model;

    ToggleListener8(DraggableHudEntry model, ProfileMenu view) {
        this.model = model;
        this.view = view;
    }

    public void onFinish() {
        this.run();
    }

    public void run() {
        DraggableHudEntry.applySelected(this.model, !DraggableHudEntry.isSelected(this.model));
        // The state is read again after it is applied, so the branch follows the new value.
        if (DraggableHudEntry.isSelected(this.model)) {
            this.view.setSelection(this.model.getModule());
            this.model.selectAll();
        } else {
            this.view.setSelection((Module) null);
            this.model.clearSelection();
        }

        this.view.refresh();
    }
}
