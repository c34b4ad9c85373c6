/*
 * Turns a tile map into linked boxes for path finding. split divides the area recursively into
 * quarters and keeps only boxes with no blocked tile. packAll then tries every pair of kept boxes,
 * and link joins each pair that shares a side of non-zero length by giving each box a Position3 at
 * the middle of that side that points to the other box. The boxes and their links go to
 * PathFinder2.
 */
package app.linkage;

import java.util.ArrayList;

/**
 * Builds the path-finding graph of a tile map: it splits the map into quarters until each part is clear
 * (or a single blocked tile), then links every two clear parts that share an edge at the middle of that edge.
 */
public class QuadTreePacker {

    public PathFinder2 packAll(Sampler3 map) {
        ArrayList boxes = new ArrayList();
        // The whole map is the first box: map.getCapacity() is passed as its width and
        // map.getMode() as its height.
        split(map, 0, 0, map.getCapacity(), map.getMode(), boxes);
        // Every pair is tried once, with j always after i.
        for (int i = 0; i < boxes.size(); i++) {
            for (int j = i + 1; j < boxes.size(); j++) {
                link((LayoutBox) boxes.get(i), (LayoutBox) boxes.get(j));
            }
        }
        return new PathFinder2(boxes);
    }

    private void split(Sampler3 map, int x, int y, int width, int height, ArrayList boxes) {
        LayoutBox box = new LayoutBox(x, y, width, height);
        if (isOpen(map, box)) {
            boxes.add(box);
            return;
        }
        // A single blocked tile cannot be split, so it is dropped and never becomes a node.
        if (width == 1 && height == 1) {
            return;
        }
        // An odd size is split with the smaller part first: width 5 gives parts of 2 and 3. A size
        // of 1 is not split, so a 1-wide box splits only in height.
        int left = width > 1 ? width / 2 : width;
        int top = height > 1 ? height / 2 : height;
        split(map, x, y, left, top, boxes);
        if (left < width) {
            split(map, x + left, y, width - left, top, boxes);
        }
        if (top < height) {
            split(map, x, y + top, left, height - top, boxes);
        }
        if (left < width && top < height) {
            split(map, x + left, y + top, width - left, height - top, boxes);
        }
    }

    /** True if no tile under the box is blocked (asked with no search context). */
    public boolean isOpen(Sampler3 map, LayoutBox box) {
        int right = (int) (box.getX() + box.getWidth());
        int bottom = (int) (box.getY() + box.getHeight());
        for (int x = (int) box.getX(); x < right; x++) {
            for (int y = (int) box.getY(); y < bottom; y++) {
                // A null is passed as the search context; only the tile's own blocked state is
                // asked.
                if (map.isBlocked(null, x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void link(LayoutBox a, LayoutBox b) {
        float top = Math.max(a.getY(), b.getY());
        float bottom = Math.min(a.getY() + a.getHeight(), b.getY() + b.getHeight());
        float left = Math.max(a.getX(), b.getX());
        float right = Math.min(a.getX() + a.getWidth(), b.getX() + b.getWidth());
        // bottom > top asks for a real overlap, so boxes that only touch at a corner are not
        // linked. Example: a at x 0, width 2, y 0, height 4, and b at x 2, width 2, y 1, height 2,
        // give top 1, bottom 3 and edge 2, so they are joined at (2, 2).
        if (bottom > top && (a.getX() + a.getWidth() == b.getX() || b.getX() + b.getWidth() == a.getX())) {
            float edge = a.getX() + a.getWidth() == b.getX() ? b.getX() : a.getX();
            join(a, b, edge, (top + bottom) / 2);
        } else if (right > left && (a.getY() + a.getHeight() == b.getY() || b.getY() + b.getHeight() == a.getY())) {
            float edge = a.getY() + a.getHeight() == b.getY() ? b.getY() : a.getY();
            join(a, b, (left + right) / 2, edge);
        }
    }

    private void join(LayoutBox a, LayoutBox b, float x, float y) {
        // Each box gets a Position3 that names the other, so every link can be followed both ways.
        a.addChild(new Position3(x, y, b));
        b.addChild(new Position3(x, y, a));
    }
}
