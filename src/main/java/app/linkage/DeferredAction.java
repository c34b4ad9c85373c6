/*
 * Task that, when run, registers the held filter with the global controller's filter manager and
 * then has the owning registry register its handlers.
 */
package app.linkage;

class DeferredAction implements Task {

    final ReflectiveLinkageRegistry owner;
    final ColorFilter callback;

    DeferredAction(ReflectiveLinkageRegistry owner, ColorFilter callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        AppController2.instance.getFilterManager().register(callback);
        owner.registerHandlers();
    }
}
