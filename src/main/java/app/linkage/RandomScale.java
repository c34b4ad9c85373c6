package app.linkage;

/** A value that is new each time it is read: a random number from 0 to scale. */
public class RandomScale implements FloatFunction {
    private float scale;

    public RandomScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float apply(float input) {
        return (float) (Math.random() * scale);
    }
}
