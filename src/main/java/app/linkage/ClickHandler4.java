/*
 * Pointer callbacks: onClick gets the position together with a ClickContext, and onHover gets only
 * the position.
 */
package app.linkage;

import java.awt.Point;

public interface ClickHandler4 {
   void onClick(Point point, ClickContext context);

   void onHover(Point point);
}
