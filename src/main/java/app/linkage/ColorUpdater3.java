/*
 * Keeps the engine's indicator color in step with a module's state on every update.
 */
package app.linkage;

import java.awt.Color;

class ColorUpdater3
	implements Receiver
{
	final Module state;
	final Engine2 owner;
	
	ColorUpdater3(Engine2 engine, Module module)
	{
		owner = engine;
		state = module;
	}
	
	@Override
	public void update(BoardView view)
	{
		// The view argument is not used; only the module's enabled flag decides white or gray.
		if (state.isEnabled()) owner.indicator.setColor(Color.WHITE);
		else owner.indicator.setColor(Color.GRAY);
	}
}
