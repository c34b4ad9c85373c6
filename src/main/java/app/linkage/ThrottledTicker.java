/*
 * Starts the controller's worker from a callback at most once per minute for each owner, using a
 * time stamp kept on the ActionHost.
 */
package app.linkage;

class ThrottledTicker implements Callback3 {
  final ActionHost owner;

  ThrottledTicker(ActionHost ownerHost) {
    this.owner= ownerHost;
  }

  @Override
  public void onTextSubmit(int unused, int button, int actionArg) {
    // The call is skipped while the owner's stamp lies in the future; none of the three arguments
    // are used.
    if (System.currentTimeMillis() < ActionHost.getStamp(owner)) {
      return;
    }

    AppController2.instance.startWorker();
    // The stamp is set only after startWorker returns, so a throw leaves the old stamp in place.
    ActionHost.setStamp(owner, System.currentTimeMillis() + 60000L);
  }
}
