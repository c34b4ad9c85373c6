/*
 * On text submission, deactivates the held profile, closes the current screen, then saves and
 * unloads that profile through the shared controller.
 */
package app.linkage;

class SessionCloser implements Callback3 {
	final SavedProfile session;
	final MenuPanel3 callback;

	SessionCloser(MenuPanel3 callback, SavedProfile session) {
		this.callback = callback;
		this.session = session;
	}

	@Override
	public void onTextSubmit(int z, int x, int y) {
		this.session.setActive(false);
		AppController2.instance.closeScreen();
		AppController2.instance.getProfiles().save(this.session);
		AppController2.instance.getProfiles().unload(this.session);
	}
}
