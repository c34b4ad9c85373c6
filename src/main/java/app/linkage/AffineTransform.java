package app.linkage;

/**
 * A 2D affine transform held as the top two rows of a 3x3 matrix, {a, b, tx, c, d, ty}:
 * x' = a * x + b * y + tx, y' = c * x + d * y + ty.
 */
public class AffineTransform {

    private final float[] matrix;

    /** The identity. */
    public AffineTransform() {
        matrix = new float[] {1, 0, 0, 0, 1, 0};
    }

    /** Takes the six values {a, b, tx, c, d, ty} (row by row). */
    public AffineTransform(float[] matrix) {
        this.matrix = new float[6];
        System.arraycopy(matrix, 0, this.matrix, 0, 6);
    }

    /** The product first x second: a point is transformed by second, then by first (parent, then local). */
    public AffineTransform(AffineTransform first, AffineTransform second) {
        this(first.matrix);
        concatenate(second);
    }

    /** Sets this to this x other, so that other is applied before this; returns this. */
    public AffineTransform concatenate(AffineTransform other) {
        float[] m = matrix;
        float[] o = other.matrix;
        float a = m[0] * o[0] + m[1] * o[3];
        float b = m[0] * o[1] + m[1] * o[4];
        float tx = m[0] * o[2] + m[1] * o[5] + m[2];
        float c = m[3] * o[0] + m[4] * o[3];
        float d = m[3] * o[1] + m[4] * o[4];
        float ty = m[3] * o[2] + m[4] * o[5] + m[5];
        m[0] = a;
        m[1] = b;
        m[2] = tx;
        m[3] = c;
        m[4] = d;
        m[5] = ty;
        return this;
    }

    /**
     * Transforms count points read as x, y pairs from source at sourceOffset into target at targetOffset;
     * source and target may be the same array.
     */
    public void transformPoints(float[] source, int sourceOffset, float[] target, int targetOffset, int count) {
        for (int i = 0; i < count * 2; i += 2) {
            float x = source[sourceOffset + i];
            float y = source[sourceOffset + i + 1];
            target[targetOffset + i] = matrix[0] * x + matrix[1] * y + matrix[2];
            target[targetOffset + i + 1] = matrix[3] * x + matrix[4] * y + matrix[5];
        }
    }

    public static AffineTransform translation(float dx, float dy) {
        return new AffineTransform(new float[] {1, 0, dx, 0, 1, dy});
    }

    public static AffineTransform scale(float scaleX, float scaleY) {
        return new AffineTransform(new float[] {scaleX, 0, 0, 0, scaleY, 0});
    }

    /** A rotation by angle radians about (x, y); with y pointing down, a positive angle turns clockwise on screen. */
    public static AffineTransform rotationAbout(float angle, float x, float y) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        return new AffineTransform(new float[] {
            cos, -sin, x - cos * x + sin * y,
            sin, cos, y - sin * x - cos * y
        });
    }
}
