/*
 * Creates a draggable window titled from the string table, adds a grid layout to its inner panel,
 * then sets its scale and opacity.
 */
package app.linkage;

public class GamePanel extends DraggableWindow {

    public GamePanel() {
        super(Strings.get(911), false);
        InnerPanel2 panel = this.getInnerPanel();
        GridLayout2 grid = new GridLayout2(0.0, 0.0, 5000, 1, new Bounds2(0, 0, 0, 0));

        panel.add(grid);
        setScale(150.0);
        setOpacity(20.0);
    }
}
