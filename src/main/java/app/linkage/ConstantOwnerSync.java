package app.linkage;

/**
 * On text submit, clears the owner screen's selected binding and does nothing if none is selected;
 * when the screen was not scrolling, it also turns the toggle off and passes the selected option
 * on as the binding option.
 */
class ConstantOwnerSync implements Callback3 {
	final EditScreen owner;

	ConstantOwnerSync(EditScreen owner) {
		this.owner = owner;
	}

	@Override
	public void onTextSubmit(int index, int turns, int change) {
		if (EditScreen.getSelectedOption(owner) == null) {
			return;
		}

		if (EditScreen.getScrolling(owner)) {
			EditScreen.assignScrolling(owner, false);
			EditScreen.assignSelectedOption(owner, (Binding) null);
		} else {
			EditScreen.assignScrolling(owner, false);
			EditScreen.assignToggled(owner, false);
			EditScreen.assignBindingOption(owner, EditScreen.getSelectedOption(owner));
			EditScreen.assignSelectedOption(owner, (Binding) null);
		}
	}
}
