/*
 * Selects one option in the game state and then rebuilds the menu screen's layout.
 */
package app.linkage;

class RunnableAction
	implements Task
{
	final OptionEntry item;
	final MenuScreen5 target;
	
	RunnableAction(MenuScreen5 screen, OptionEntry entry)
	{
		target = screen;
		item = entry;
	}
	
	@Override
	public void run()
	{
		AppController2.instance.beginBusy();
		// Selection happens before initLayout so the rebuilt layout sees the new choice.
		AppController2.instance.getGameState().select(item);
		target.initLayout();
	}
}
