/*
 * Flips the game HUD's refreshing flag on every text submit, finding the HUD among the shared
 * controller's modules and ignoring the code and coordinates passed in.
 */
package app.linkage;

class ToggleHandler2 implements TextSubmitListener {
	final World3 world;

	ToggleHandler2(final World3 world) {
		this.world = world;
	}

	@Override
	public void onTextSubmit(final int code, final int x, final int y) {
		final GameHud hud = AppController2.instance.getModules().getModule(GameHud.class);
		hud.setRefreshing(!hud.isRefreshing());
	}
}
