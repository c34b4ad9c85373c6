package app.linkage;

/**
 * Geometry between a look ray and an entity's box for the combat modules.
 */
public class ContactMath {

    /**
     * How far the look ray misses the target's box: 0 when it passes through it. The ray starts at
     * the eye (position raised by eyeHeight) and runs along look; the box is centred on
     * (x, y, z), width wide and height tall, both scaled by scale. The miss is measured from the
     * ray's point nearest the box centre (never behind the eye) to the box.
     */
    public static double pairSeparation(Vector3 position, double eyeHeight, Vector3 look,
                                        double x, double y, double z, double width, double height, double scale) {
        double ex = position.x;
        double ey = position.y + eyeHeight;
        double ez = position.z;
        double lenSq = look.x * look.x + look.y * look.y + look.z * look.z;
        double t = lenSq == 0.0 ? 0.0 : ((x - ex) * look.x + (y - ey) * look.y + (z - ez) * look.z) / lenSq;
        if (t < 0.0) t = 0.0;
        double px = ex + look.x * t;
        double py = ey + look.y * t;
        double pz = ez + look.z * t;
        double halfW = width * scale / 2.0;
        double halfH = height * scale / 2.0;
        double dx = Math.max(Math.abs(px - x) - halfW, 0.0);
        double dy = Math.max(Math.abs(py - y) - halfH, 0.0);
        double dz = Math.max(Math.abs(pz - z) - halfW, 0.0);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
