package app.linkage;

import org.lwjgl.opengl.GL11;

/**
 * A sprite sheet: an image cut into equal tiles laid out in a grid. Tiles are spaced by spacing pixels and the
 * grid starts margin pixels in from the left and top edges, so tile (x, y) starts at
 * (margin + x * (tileWidth + spacing), margin + y * (tileHeight + spacing)).
 */
public class BlockMatrix {

    private final Sprite image;
    private final int tileWidth;
    private final int tileHeight;
    private final int spacing;
    private final int margin;
    private final Sprite[][] tiles;

    public BlockMatrix(String ref, int tileWidth, int tileHeight) throws GameException {
        this(new Sprite(ref), tileWidth, tileHeight);
    }

    public BlockMatrix(Sprite image, int tileWidth, int tileHeight) {
        this(image, tileWidth, tileHeight, 0, 0);
    }

    public BlockMatrix(Sprite image, int tileWidth, int tileHeight, int spacing, int margin) {
        this.image = image;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.spacing = spacing;
        this.margin = margin;
        tiles = new Sprite[rowCount()][columnCount()];
    }

    /** The number of tiles in a row (across the image). */
    public int rowCount() {
        return count(image.getWidth(), tileWidth);
    }

    /** The number of tiles in a column (down the image). */
    public int columnCount() {
        return count(image.getHeight(), tileHeight);
    }

    private int count(int size, int tileSize) {
        return Math.max(0, (size - 2 * margin + spacing) / (tileSize + spacing));
    }

    /** The width of the whole image. */
    public int totalWidth() {
        return image.getWidth();
    }

    /** The height of the whole image. */
    public int totalHeight() {
        return image.getHeight();
    }

    /** The tile in column x, row y (cut once, then kept). */
    public Sprite subBlock(int x, int y) {
        if (tiles[x][y] == null) {
            tiles[x][y] = image.subImage(margin + x * (tileWidth + spacing), margin + y * (tileHeight + spacing),
                    tileWidth, tileHeight);
        }
        return tiles[x][y];
    }

    /** Binds the image and starts a batch of tiles for drawTile. */
    public void beginDraw() {
        image.bind();
        GL11.glBegin(GL11.GL_QUADS);
    }

    /** Draws the tile in column x, row y at (drawX, drawY); only between beginDraw and endDraw. */
    public void drawTile(float drawX, float drawY, int x, int y) {
        subBlock(x, y).place(drawX, drawY, tileWidth, tileHeight);
    }

    /** Ends the batch that beginDraw started. */
    public void endDraw() {
        GL11.glEnd();
    }
}
