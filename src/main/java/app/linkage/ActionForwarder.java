/*
 * Ignores the passed view and applies the compiler's current mode to the value of the modes'
 * current state.
 */
package app.linkage;

class ActionForwarder implements Receiver {

	final BunnyHop compiler;
	ActionForwarder(BunnyHop ctx) {
		compiler = ctx;
	}
	
	@Override
	public void handle(BoardView view) {
		compiler.getModes().current().apply(compiler.getModes().getState().getValue());
	}


}
