/*
 * Reacts to a text submit by activating its screen's view, reading the text from that view's
 * initTables result and starting an AccountCheckThread with it.
 */
package app.linkage;

class ActionHandler implements Callback3{	final OptionsScreen screen;	ActionHandler(OptionsScreen o){	super();	screen=o;	}	@Override	public void onTextSubmit(int action, int actionCommand, int modifier){		OptionsScreen.getView(screen).setActive(true);		String k=OptionsScreen.getView(screen).initTables().getText();		new AccountCheckThread(this, k).start();	}}
