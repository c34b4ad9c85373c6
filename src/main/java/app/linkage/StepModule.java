package app.linkage;

import java.awt.Color;

public class StepModule extends Module {

	public StepModule() {
		super(Strings.get(91), new Color(42, 175, 224).getRGB(), Category.WARNING);
	}

	@Override
	public void onPlayerTick(StepHeightEvent event) {
		VersionedPrefs prefs = PlayerState.getSettings();
		if (event.isPre()) {
			if (!prefs.getSize().isEmpty() && prefs.isOnLadder()) {
				event.setStepHeight(1.0);
			}
		} else {
			if (event.getRealHeight() > 0.5 && event.getStepHeight() > 0 && !prefs.getSize().isEmpty()
					&& prefs.isOnLadder()) {
				AppController2.instance.getModules()
						.getModule(DrivenVehicle.class).setMode(-4);
				if (event.getRealHeight() >= 0.87) {
					double height = event.getRealHeight();

					// intermediate positions sent while stepping up
					double first = height * 0.42;
					double second = height * 0.75;

					prefs.getNode()
							.add(RectHandle.of3(prefs.getX(), prefs.getZ() + first,
									prefs.getMotionY(), prefs.isInvisible()));
					prefs.getNode().add(RectHandle.of3(prefs.getX(),
							prefs.getZ() + second, prefs.getMotionY(),
							prefs.isInvisible()));
				}
				PlayerState.getLook().setSensitivity(0.45F);
				new JumpThread(this).start();
			}
		}
	}

	@Override
	public boolean isDefaultEnabled() {
		return true;
	}
}
