package app.linkage;

import java.util.ArrayList;

/**
 * A* path finding over the tiles of a map (Sampler3): one Node per tile, the open nodes kept sorted by cost
 * plus the heuristic's estimate (WeightFunction), searching at most maxSearchDistance steps deep.
 */
public class Grid implements GameHandler {
    private final Sampler3 map;
    private final int maxSearchDistance;
    private final boolean allowDiagonal;
    private final WeightFunction heuristic;
    private final Node[][] nodes;
    private final SortedBag open = new SortedBag(this, null);
    private final ArrayList closed = new ArrayList();
    private Tile mover;
    private Node current;

    public Grid(Sampler3 map, int maxSearchDistance, boolean allowDiagonal, WeightFunction heuristic) {
        this.map = map;
        this.maxSearchDistance = maxSearchDistance;
        this.allowDiagonal = allowDiagonal;
        this.heuristic = heuristic;
        nodes = new Node[map.getCapacity()][map.getMode()];
        for (int x = 0; x < map.getCapacity(); x++) {
            for (int y = 0; y < map.getMode(); y++) {
                nodes[x][y] = new Node(this, x, y);
            }
        }
    }

    /** The tiles from (sx, sy) to (tx, ty), both included, as points of tile coordinates; null if there is no way. */
    public DynamicLinker16 findPath(Tile mover, int sx, int sy, int tx, int ty) {
        this.mover = mover;
        current = nodes[sx][sy];
        if (map.isBlocked(this, tx, ty)) {
            return null;
        }
        for (int x = 0; x < nodes.length; x++) {
            for (int y = 0; y < nodes[x].length; y++) {
                nodes[x][y].reset();
                Node.setParent(nodes[x][y], null);
            }
        }
        open.clear();
        closed.clear();
        Node start = nodes[sx][sy];
        Node target = nodes[tx][ty];
        open.addSorted(start);
        start.setActive(true);
        int depth = 0;
        while (depth < maxSearchDistance && open.size() != 0) {
            current = (Node) open.first();
            if (current == target) {
                break;
            }
            open.remove(current);
            current.setActive(false);
            closed.add(current);
            current.setDirty(true);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if ((dx == 0 && dy == 0) || (!allowDiagonal && dx != 0 && dy != 0)) {
                        continue;
                    }
                    int x = Node.getColumn(current) + dx;
                    int y = Node.getRow(current) + dy;
                    if (x < 0 || y < 0 || x >= nodes.length || y >= nodes[0].length || map.isBlocked(this, x, y)) {
                        continue;
                    }
                    float cost = Node.getBonus(current) + map.sampleDensity(this, x, y);
                    Node next = nodes[x][y];
                    map.setDimensions(x, y);
                    if (cost < Node.getBonus(next)) {
                        if (next.isActive()) {
                            open.remove(next);
                            next.setActive(false);
                        }
                        if (next.isDirty()) {
                            closed.remove(next);
                            next.setDirty(false);
                        }
                    }
                    if (!next.isActive() && !next.isDirty()) {
                        Node.setBonus(next, cost);
                        Node.setBaseScore(next, heuristic.computeWeight(map, mover, x, y, tx, ty));
                        depth = Math.max(depth, next.linkAfter(current));
                        open.addSorted(next);
                        next.setActive(true);
                    }
                }
            }
        }
        if (Node.getParent(target) == null && target != start) {
            return null;
        }
        ArrayList steps = new ArrayList();
        for (Node node = target; node != null; node = Node.getParent(node)) {
            steps.add(0, node);
        }
        DynamicLinker16 path = new DynamicLinker16();
        for (int i = 0; i < steps.size(); i++) {
            Node node = (Node) steps.get(i);
            path.add(new Position3(Node.getColumn(node), Node.getRow(node), null));
        }
        return path;
    }

    @Override
    public Tile getCursor() {
        return mover;
    }

    @Override
    public int getOrder() {
        return Node.getColumn(current);
    }

    @Override
    public int getDepth() {
        return Node.getRow(current);
    }

    @Override
    public int getPriority() {
        return Node.getRank(current);
    }
}
