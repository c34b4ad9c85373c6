/*
 * Adapts a BaseCommand to the Task interface, so running the task executes that command.
 */
package app.linkage;

class CallbackAdapter implements Task {

    final BaseCommand target;

    CallbackAdapter(BaseCommand target) { this.target = target; }
    @Override  public void run() { target.execute(); }
}
