package app.linkage;

/**
 * Window holding a grid layout sized from the given column and row counts.
 */
public class TileWindow extends ShadowPanel {

    public TileWindow(int columns, int rows) {
        super("", false);
        addChild(new GridLayout2(2.0, 10.0, columns, rows, new Bounds2(0, 0, 0, 0)));
        setScale((double) (rows << 4));      // rows * 16
        setOpacity((double) (columns << 4)); // columns * 16
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        PlayerState.update();
    }
}
