/*
 * Handles clicks on a draggable window: with a code of 0 it moves the window to index 0 of the
 * window manager's list, unless some window is already held, and with a code of 1 it flips whether
 * the window's content is open.
 */
package app.linkage;

import java.util.Iterator;

class ModuleToggleListener
        implements ClickListener
{

    ModuleToggleListener(DraggableWindow moduleToggle)
    {
        module = moduleToggle;
    }

    @Override
    public void handle(BoardView guifield, int j, int k, int i)
    {
        if(i == 0)
        {
            boolean flag = false;
            // Scans every managed window and records whether any one of them is held; the loop
            // keeps going after a match but the result is the same.
            for(Iterator<DraggableWindow> iterator = AppController2.instance.getWindowManager().getWindows().iterator(); iterator.hasNext();) {
                if (iterator.next().isHeld())
                    flag = true;
            }
            // move this window to the front unless another one is already held
            if(!flag)
            {
                // Removing before inserting at index 0 keeps the window in the list once, now at
                // the front.
                module.setFlagged(true);
                AppController2.instance.getWindowManager().getWindows().remove(module);
                AppController2.instance.getWindowManager().getWindows().add(0, module);
            }
        }
        else
        if(i == 1)
        {
            // Sets the open state to the opposite of whether the content is currently visible, so
            // each click of this kind toggles it.
            module.setOpen(!module.isContentVisible());
        }
    }

    final DraggableWindow module;

}
