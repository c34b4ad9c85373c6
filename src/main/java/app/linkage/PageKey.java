/*
 * Value key built from two ints and a ratio; equality compares all three getters, while the hash
 * uses only the two int getters.
 */
package app.linkage;

import java.util.Objects;

class PageKey {
    private int page;
    private int size;
    private float ratio = 1.0f;

    public PageKey(int page, int size, float ratio) {
        this.page = page;
        this.size = size;
        this.ratio = ratio;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof PageKey) {
            // Ratios are compared with ==, so a NaN ratio never equals itself.
            return ((PageKey) object).getSize() == getSize() && ((PageKey) object).getPage() == getPage() && ((PageKey) object).getRatio() == getRatio();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Leaving ratio out of the hash keeps equal keys hashing equally; keys differing only in
        // ratio collide.
        return Objects.hash(getSize(), getPage());
    }

    public int getPage() {
        return size;
    }

    public float getRatio() {
        return ratio;
    }

    public int getSize() {
        return page;
    }
}
