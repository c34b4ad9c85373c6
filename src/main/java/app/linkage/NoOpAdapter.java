package app.linkage;

class NoOpAdapter extends InitGuardedRenderer
{
	final EventNode context;
	NoOpAdapter(EventNode ctx) {
		context = ctx;
	}

	@Override
	public int priority() {
		return -1;
	}
	@Override
	public void onEnter(GameContext game,EventNode event) throws GameException {
	}

	@Override
	public void onExit(GameContext board,EventNode event, Graphics tile) throws GameException {
		
	}

	@Override
	public void onIndex(GameContext game,EventNode event,int offset) throws GameException {
		
	}

	public void onCheck(EventNode ctx, Graphics c3) throws GameException {
		
	}

}
