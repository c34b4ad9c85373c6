/*
 * Ends the whole JVM with status 0 when any window is closing.
 */
package app.linkage;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloser extends WindowAdapter
{
  @Override
  public void windowClosing(WindowEvent e)
  {
    System.exit(0);
  }
}
