package app.linkage;

/**
 * Where one character lies in a FontAtlas texture: the top-left corner and the size of its cell, in pixels.
 */
class Glyph {

    final FontAtlas owner;
    int x;
    int y;
    int width;
    int height;

    private Glyph(FontAtlas owner) {
        this.owner = owner;
    }

    Glyph(FontAtlas owner, AccessMarker marker) {
        this(owner);
    }
}
