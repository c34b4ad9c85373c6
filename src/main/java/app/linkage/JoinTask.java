/*
 * When the owner screen is enabled, toggles it and reads its text. It stops with a cleared status
 * if the text is null or already has a registry entry. Otherwise it clears the pending HUD value,
 * installs a new Session built from that text as the screen's handler and sole component, and
 * clears the status.
 */
package app.linkage;

import app.Session;

class JoinTask implements Action
{

    @Override
    public void run()
    {
        if (InputScreen.isEnabled(owner))
        {
            owner.toggle();
            // Null text returns before any config is built, and pending is left untouched on this
            // path.
            if (InputScreen.getText(owner) == null)
            {
                owner.setStatus("");
                return;
            }
            ModuleConfig config = new ModuleConfig(InputScreen.getText(owner));
            // A text already present in the registry stops the join, though pending is still
            // cleared.
            if (AppController2.instance.registry().find(InputScreen.getText(owner)) != null)
            {
                owner.setStatus("");
                GameHud.pending = null;
                return;
            }
            GameHud.pending = null;
            InputScreen.setHandler(owner, new Session(target, config));
            // reset5 runs on the new handler before it becomes the screen's only component.
            InputScreen.getHandler(owner).reset5();
            owner.setComponents(new Component2[] {
                    InputScreen.getHandler(owner)
            });
            owner.setStatus("");
        }
    }

    final Callback2 target;
    final InputScreen owner;

    JoinTask(InputScreen owner, Callback2 target)
    {
        this.owner = owner;
        this.target = target;
    }
}
