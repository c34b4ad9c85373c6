package app.linkage;

import java.util.List;

/**
 * A BoardView that also holds child views in lists and a Stats cursor.
 */
public interface NodeGraph extends BoardView {
   BoardView attachChild(BoardView child);

   List<BoardView> getChildren();

   void setCursor(Stats cursor);

   void addChild(BoardView child);

   BoardView insertChild(int index, BoardView child);

   Stats getCursor();

   List<BoardView> getAllNodes();
}
