/*
 * Runs the owner's placement step, then has the HUD lay out its widgets again, in that order.
 */
package app.linkage;

class ResetTask implements Action
{

    @Override
    public void run()
    {
        ActionContext.runPlacement(owner);
        GameHud.instance.layoutWidgets();
    }

    final ActionContext owner;

    ResetTask(ActionContext owner)
    {
        this.owner = owner;
    }
}
