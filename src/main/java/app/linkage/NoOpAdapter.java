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
	public void onEnter(Game game,EventNode event) throws GameException {
	}

	@Override
	public void onExit(Game board,EventNode event, Canvas4 tile) throws GameException {
		
	}

	@Override
	public void onIndex(Game game,EventNode event,int offset) throws GameException {
		
	}

	public void onCheck(EventNode ctx, Canvas4 c3) throws GameException {
		
	}

}
