package app.linkage;

/** A triangle of a {@link Triangulator}: the indices of its three points. */
class Triangle {

    final Triangulator owner;
    final int[] vertices;

    Triangle(Triangulator owner, int first, int second, int third) {
        this.owner = owner;
        this.vertices = new int[] {first, second, third};
    }
}
