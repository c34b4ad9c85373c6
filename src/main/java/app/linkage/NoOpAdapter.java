/*
 * Renderer whose game hooks do nothing: enter, draw, update and onCheck have empty bodies, and
 * getId reports -1. The EventNode passed in is kept but never read here.
 */
package app.linkage;

class NoOpAdapter extends InitGuardedRenderer
{
	final EventNode context;
	NoOpAdapter(EventNode ctx) {
		context = ctx;
	}

	@Override
	public int getId() {
		return -1;
	}
	@Override
	public void enter(GameContext game,EventNode event) throws GameException {
	}

	@Override
	public void draw(GameContext board,EventNode event, Graphics tile) throws GameException {
		
	}

	@Override
	public void update(GameContext game,EventNode event,int offset) throws GameException {
		
	}

	public void onCheck(EventNode ctx, Graphics c3) throws GameException {
		
	}

}
