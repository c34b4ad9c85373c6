package app.linkage;

class EnterKeyField extends TextInput {

	EnterKeyField(SettingsScreen c1, int c2) {
		super(c2);
		screen = c1;	}

	@Override
	public boolean handleKey(char c1, int c2) {
        // Enter (13) on an active field triggers the confirm button
        if(!isInputEnabled() || 13 != c2)
            return super.handleKey(c1, c2);
        SettingsScreen.getConfirmButton(screen).getListener().onTextSubmit(0, 0, 0);
		// Enter is consumed here and never reaches the base input handler.
		return true;
	}

	final SettingsScreen screen;


}
