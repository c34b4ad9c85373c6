/*
 * Holds the parts of a text draw request. Only the x position is exposed, and fire is inherited
 * from Event2.
 */
package app.linkage;

public class TextDrawEvent extends Event2 {
    private Object target;
    private String name;
    private boolean enabled;
    private float x;
    private float y;
    private int colorIndex;

    public TextDrawEvent(Object target, String name, float x, float y, int colorIndex, boolean enabled) {
        this.target = target;
        this.name = name;
        this.x = x;
        this.y = y;
        this.colorIndex = colorIndex;
        this.enabled = enabled;
    }

    public int getX() {
        // The cast truncates toward zero, so 12.9 becomes 12 and -3.7 becomes -3.
        return (int) x;
    }
}
