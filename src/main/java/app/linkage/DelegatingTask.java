/*
 * Action whose run passes the controller's items to the update method of its model.
 */
package app.linkage;

class DelegatingTask implements Action {
	final Controller controller;
	DelegatingTask(Controller controller) {
		this.controller = controller;
	}
	@Override
	public void run() {
		Controller.modelOf(controller).update(Controller.itemsOf(controller));
	}
}
