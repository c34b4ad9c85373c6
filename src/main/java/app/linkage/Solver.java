package app.linkage;

import app.Point2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Cuts one polygon out of another ({@link #solve}) or joins two ({@link #solveAlternate}): the outlines are split
 * where they cross and walked from crossing to crossing, each walk giving one polygon of the result. Outlines that
 * only touch (a point on the other outline, edges lying on each other) are taken apart by moving the second one a
 * hundredth of a unit at a time. An attached {@link Positioner} is told each crossing (setPosition), each point kept
 * in a result (translate) and each outline point left out (setSize).
 */
public class Solver {

    private static final double TOUCH = 1.0E-6;
    private static final float NUDGE = 0.01F;
    private static final int ATTEMPTS = 8;

    private Positioner listener;
    /** Set by {@link #findHits} when the outlines touch instead of crossing cleanly. */
    private boolean touching;

    public void attach(Positioner listener) {
        this.listener = listener;
    }

    /** The parts of target that lie outside missing. */
    public Shape2[] solve(Shape2 target, Shape2 missing) {
        return combine(target, missing, false);
    }

    /** The outline of both shapes together (and the outlines of any pockets they close in). */
    public Shape2[] solveAlternate(Shape2 first, Shape2 second) {
        return combine(first, second, true);
    }

    private Shape2[] combine(Shape2 first, Shape2 second, boolean union) {
        float[] a = outline(first);
        float[] b = outline(second);
        if (b.length < 6) {
            return a.length < 6 ? new Shape2[0] : new Shape2[] {polygon(a)};
        }
        if (a.length < 6) {
            return union ? new Shape2[] {polygon(b)} : new Shape2[0];
        }
        float[] moved = b;
        List<SlotInfo> hits = findHits(a, moved);
        for (int attempt = 1; touching && attempt <= ATTEMPTS; attempt++) {
            moved = shifted(b, NUDGE * attempt, NUDGE * 0.73F * attempt);
            hits = findHits(a, moved);
        }
        b = moved;
        if (hits.isEmpty()) {
            return apart(a, b, union);
        }
        for (SlotInfo hit : hits) {
            notifyCrossing(hit.type.x, hit.type.y);
        }

        List<List<Node>> crossA = perEdge(a);
        List<List<Node>> crossB = perEdge(b);
        for (SlotInfo hit : hits) {
            int i = hit.width;
            int j = hit.height;
            float ax = a[i * 2];
            float ay = a[i * 2 + 1];
            float dx = a[(i * 2 + 2) % a.length] - ax;
            float dy = a[(i * 2 + 3) % a.length] - ay;
            float alongA = ((hit.type.x - ax) * dx + (hit.type.y - ay) * dy) / (dx * dx + dy * dy);
            LineSegment edge = hit.parent;
            float ex = edge.getDeltaX();
            float ey = edge.getDeltaY();
            float alongB = ((hit.type.x - edge.getStartX()) * ex + (hit.type.y - edge.getStartY()) * ey) / (ex * ex + ey * ey);
            Node onA = new Node(hit.type.x, hit.type.y, true, alongA);
            Node onB = new Node(hit.type.x, hit.type.y, true, alongB);
            onA.other = onB;
            onB.other = onA;
            crossA.get(i).add(onA);
            crossB.get(j).add(onB);
        }
        Node ringA = ring(a, crossA);
        Node ringB = ring(b, crossB);
        // A is walked forward where it leaves B (inverted flags) for both operations; B forward where it
        // enters A when cutting, where it leaves A when joining.
        mark(ringA, b, true);
        mark(ringB, a, union);

        List<Shape2> results = new ArrayList<>();
        int limit = 2 * (a.length + b.length) + 4 * hits.size();
        Node node = ringA;
        do {
            if (node.crossing && !node.visited) {
                results.add(walk(node, limit));
            }
            node = node.next;
        } while (node != ringA);
        notifyLeftOut(ringA);
        notifyLeftOut(ringB);
        return results.toArray(new Shape2[0]);
    }

    /** Every crossing of an edge of a with an edge of b, the edge of b as parent, the edge indices as width and height. */
    private List<SlotInfo> findHits(float[] a, float[] b) {
        touching = false;
        List<SlotInfo> hits = new ArrayList<>();
        int na = a.length / 2;
        int nb = b.length / 2;
        for (int i = 0; i < na; i++) {
            double a1x = a[i * 2];
            double a1y = a[i * 2 + 1];
            double rx = a[(i * 2 + 2) % a.length] - a1x;
            double ry = a[(i * 2 + 3) % a.length] - a1y;
            for (int j = 0; j < nb; j++) {
                double b1x = b[j * 2];
                double b1y = b[j * 2 + 1];
                double sx = b[(j * 2 + 2) % b.length] - b1x;
                double sy = b[(j * 2 + 3) % b.length] - b1y;
                double qx = b1x - a1x;
                double qy = b1y - a1y;
                double denom = rx * sy - ry * sx;
                if (Math.abs(denom) <= TOUCH * Math.hypot(rx, ry) * Math.hypot(sx, sy)) {
                    if (Math.abs(qx * ry - qy * rx) <= TOUCH * Math.hypot(rx, ry) * Math.max(1, Math.hypot(qx, qy))
                            && overlaps(a1x, a1y, rx, ry, b1x, b1y, sx, sy)) {
                        touching = true;
                    }
                    continue;
                }
                double t = (qx * sy - qy * sx) / denom;
                double u = (qx * ry - qy * rx) / denom;
                if (t < -TOUCH || t > 1 + TOUCH || u < -TOUCH || u > 1 + TOUCH) {
                    continue;
                }
                if (t < TOUCH || t > 1 - TOUCH || u < TOUCH || u > 1 - TOUCH) {
                    touching = true;
                    continue;
                }
                SlotInfo hit = new SlotInfo(this);
                hit.parent = new LineSegment((float) b1x, (float) b1y, (float) (b1x + sx), (float) (b1y + sy));
                hit.width = i;
                hit.height = j;
                hit.type = new Point2((float) (a1x + t * rx), (float) (a1y + t * ry));
                hits.add(hit);
            }
        }
        return hits;
    }

    /** True if two segments on one line share more than a point. */
    private static boolean overlaps(double ax, double ay, double rx, double ry, double bx, double by, double sx, double sy) {
        double length = rx * rx + ry * ry;
        double t0 = ((bx - ax) * rx + (by - ay) * ry) / length;
        double t1 = ((bx + sx - ax) * rx + (by + sy - ay) * ry) / length;
        return Math.max(t0, t1) > TOUCH && Math.min(t0, t1) < 1 - TOUCH;
    }

    /** The result when the outlines do not cross: one lies inside the other, or they are apart. */
    private Shape2[] apart(float[] a, float[] b, boolean union) {
        boolean aInB = Shape2.containsEvenOdd(b, a[0], a[1]);
        boolean bInA = Shape2.containsEvenOdd(a, b[0], b[1]);
        if (union) {
            if (aInB) {
                leaveOut(a);
                return new Shape2[] {polygon(b)};
            }
            if (bInA) {
                leaveOut(b);
                return new Shape2[] {polygon(a)};
            }
            return new Shape2[] {polygon(a), polygon(b)};
        }
        leaveOut(b);
        if (aInB) {
            leaveOut(a);
            return new Shape2[0];
        }
        // a hole inside a cannot be held by one outline: a stays whole
        return new Shape2[] {polygon(a)};
    }

    /** Sets each crossing's direction: forward if the ring enters the other polygon there, the other way if inverted. */
    private static void mark(Node ring, float[] other, boolean inverted) {
        boolean inside = Shape2.containsEvenOdd(other, ring.x, ring.y);
        Node node = ring;
        do {
            if (node.crossing) {
                node.forward = inverted ? inside : !inside;
                inside = !inside;
            }
            node = node.next;
        } while (node != ring);
    }

    /** Walks one polygon of the result from the given crossing back to it. */
    private Shape2 walk(Node start, int limit) {
        Polyline polygon = new Polyline();
        Node current = start;
        use(polygon, current);
        for (int steps = 0; steps < limit; steps++) {
            current.visited = true;
            current.other.visited = true;
            boolean forward = current.forward;
            do {
                current = forward ? current.next : current.prev;
                if (!current.crossing) {
                    use(polygon, current);
                }
            } while (!current.crossing);
            if (current == start || current.other == start) {
                break;
            }
            use(polygon, current);
            current = current.other;
        }
        return polygon;
    }

    private void use(Polyline polygon, Node node) {
        polygon.addPoint(node.x, node.y);
        node.used = true;
        if (listener != null) {
            listener.translate(node.x, node.y);
        }
    }

    private void notifyCrossing(float x, float y) {
        if (listener != null) {
            listener.setPosition(x, y);
        }
    }

    private void notifyLeftOut(Node ring) {
        Node node = ring;
        do {
            if (!node.crossing && !node.used && listener != null) {
                listener.setSize(node.x, node.y);
            }
            node = node.next;
        } while (node != ring);
    }

    private void leaveOut(float[] points) {
        if (listener == null) {
            return;
        }
        for (int i = 0; i < points.length; i += 2) {
            listener.setSize(points[i], points[i + 1]);
        }
    }

    /** A closed polygon through the points, which are reported as used. */
    private Shape2 polygon(float[] points) {
        if (listener != null) {
            for (int i = 0; i < points.length; i += 2) {
                listener.translate(points[i], points[i + 1]);
            }
        }
        return new Polyline(points);
    }

    /** The shape's points without points repeated one after the other (or the last repeating the first). */
    private static float[] outline(Shape2 shape) {
        float[] points = shape.getPoints();
        float[] out = new float[points.length];
        int n = 0;
        for (int i = 0; i + 1 < points.length; i += 2) {
            if (n >= 2 && out[n - 2] == points[i] && out[n - 1] == points[i + 1]) {
                continue;
            }
            out[n++] = points[i];
            out[n++] = points[i + 1];
        }
        if (n >= 4 && out[0] == out[n - 2] && out[1] == out[n - 1]) {
            n -= 2;
        }
        float[] result = new float[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    private static float[] shifted(float[] points, float dx, float dy) {
        float[] out = new float[points.length];
        for (int i = 0; i < points.length; i += 2) {
            out[i] = points[i] + dx;
            out[i + 1] = points[i + 1] + dy;
        }
        return out;
    }

    private static List<List<Node>> perEdge(float[] points) {
        List<List<Node>> lists = new ArrayList<>();
        for (int i = 0; i < points.length / 2; i++) {
            lists.add(new ArrayList<>());
        }
        return lists;
    }

    /** Links the points and, after each, the crossings on its edge in order along it, into a ring; returns point 0. */
    private static Node ring(float[] points, List<List<Node>> crossings) {
        Node first = null;
        Node last = null;
        for (int i = 0; i < points.length / 2; i++) {
            List<Node> edge = new ArrayList<>();
            edge.add(new Node(points[i * 2], points[i * 2 + 1], false, 0));
            List<Node> onEdge = crossings.get(i);
            onEdge.sort(Comparator.comparingDouble(node -> node.along));
            edge.addAll(onEdge);
            for (Node node : edge) {
                if (first == null) {
                    first = node;
                } else {
                    last.next = node;
                    node.prev = last;
                }
                last = node;
            }
        }
        last.next = first;
        first.prev = last;
        return first;
    }

    /** A point of an outline, or a crossing (then linked to the same crossing on the other outline). */
    private static final class Node {
        final float x;
        final float y;
        final boolean crossing;
        /** Where a crossing lies along its edge, 0 at the edge's start, 1 at its end. */
        final float along;
        Node next;
        Node prev;
        Node other;
        boolean forward;
        boolean visited;
        boolean used;

        Node(float x, float y, boolean crossing, float along) {
            this.x = x;
            this.y = y;
            this.crossing = crossing;
            this.along = along;
        }
    }
}
