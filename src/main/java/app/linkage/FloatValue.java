/*
 * Holds a float that apply returns whatever the input, so it acts as a constant function whose
 * result changes only through setValue.
 */
package app.linkage;

public class FloatValue implements FloatFunction {
    private float value;
    private float baseValue;
    final Entity2 owner;


    /**
     * The third argument is never read; construction goes straight to the private two-argument
     * form.
     */
    FloatValue(Entity2 owner, float value, UnusedPlaceholder placeholder) {
        this(owner, value);
    }

    private FloatValue(Entity2 owner, float value) {
        this.owner = owner;
        this.value = value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public float apply(float input) {
        return this.value;
    }
}
