/*
 * Mutable holder for three float coordinates with getters and setters. Its fields are also public,
 * so callers can change them without the setters.
 */
package app.linkage;

public class Vec32 {
    public float x;
    public float y;
    public float z;

    public Vec32(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public float getX() {
        return this.x;
    }

    public float getY() {
        return this.y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getZ() {
        return this.z;
    }
}
