/*
 * A hash key that pairs a name with a count. equals and hashCode both use the two fields, so keys
 * with an equal name and count find the same entry in hash-based collections.
 */
package app.linkage;

import java.util.Objects;

class NameKey {

    String name;
    int count;

    public NameKey(
            String name,
            int count) {

        this.name = name;
        this.count = count;
    }

    @Override
    public boolean equals(Object o) {

        if (o instanceof NameKey) {

            return ((NameKey) o).getName().equals(getName())
                    && (((NameKey) o).getCount() == getCount());

        }

        return false;
    }

    @Override
    public int hashCode() {

        return Objects.hash(getName(), getCount());
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

}
