/*
 * Holds a prompt title and a current value for a Session, and shows a dialog reporting whether it
 * was closed. setTitle and getTitle read and write value, while getKey returns the constructor's
 * title.
 */
package app.linkage;

import java.awt.EventQueue;

import javax.swing.JComponent;

abstract class PromptField implements Session
{
    String value;
    String title;

    public PromptField(String title, String value)
    {
        this.value = value;
        this.title = title;
    }

    @Override
    public String toString()
	{
		return value == null ? "" : value.toString();
	}

    @Override
    public void setTitle(String s)
    {
        this.value = s;
    }

    @Override
    public String getTitle()
    {
        return value;
    }

    public boolean showPrompt(JComponent component, String s)
    {
        // The dialog is centred on the screen because the location is relative to null.
        final MessageDialog dialog = new MessageDialog(component, title, s);
        dialog.setTitle(title);
        dialog.setLocationRelativeTo(null);
        // The focus request is queued on the event thread, and closed is read after setVisible
        // returns.
        EventQueue.invokeLater(new FocusRequest(this, component));
        dialog.setVisible(true);
        return dialog.closed;
    }

    @Override
    public String getKey()
    {
        return title;
    }
}
