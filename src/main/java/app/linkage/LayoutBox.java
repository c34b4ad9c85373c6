package app.linkage;

import java.util.ArrayList;

/**
 * A clear rectangle of a tile map, in tile units, for path finding: its links (Position3) to the boxes it
 * touches, and the cost to the goal that PathFinder2 spreads through them.
 */
public class LayoutBox {
    private final float x;
    private final float y;
    private final float width;
    private final float height;
    private final ArrayList links = new ArrayList();
    private float cost = Float.MAX_VALUE;

    public LayoutBox(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** Adds a link: a point on the edge this box shares with the link's box. */
    public void addChild(Position3 link) {
        links.add(link);
    }

    public int childCount() {
        return links.size();
    }

    public Position3 getChild(int index) {
        return (Position3) links.get(index);
    }

    public boolean contains(float px, float py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    public void resetCost() {
        cost = Float.MAX_VALUE;
    }

    public float getCost() {
        return cost;
    }

    /**
     * Gives this box the cost (the distance walked from the goal to the point fromX, fromY in it) if that is
     * less than it has, and spreads it through the links, stopping at target.
     */
    public void relax(LayoutBox target, float fromX, float fromY, float cost) {
        if (cost >= this.cost) {
            return;
        }
        this.cost = cost;
        if (this == target) {
            return;
        }
        for (int i = 0; i < links.size(); i++) {
            Position3 link = (Position3) links.get(i);
            float step = (float) Math.sqrt(link.distanceSquared(fromX, fromY));
            link.getBody().relax(target, link.getX(), link.getY(), cost + step);
        }
    }

    /** Adds to path the links from this box down the costs to goal; false if no link leads lower. */
    public boolean findPath(LayoutBox goal, DynamicLinker16 path) {
        if (this == goal) {
            return true;
        }
        Position3 best = null;
        float bestCost = cost;
        for (int i = 0; i < links.size(); i++) {
            Position3 link = (Position3) links.get(i);
            if (link.getBody() == goal) {
                best = link;
                break;
            }
            if (link.getBody().getCost() < bestCost) {
                best = link;
                bestCost = link.getBody().getCost();
            }
        }
        if (best == null) {
            return false;
        }
        path.add(best);
        return best.getBody().findPath(goal, path);
    }
}
