package app.linkage;

/**
 * One frame of a FrameAnimation: the sprite shown and for how many milliseconds; a frame cut from the
 * animation's sheet also keeps its cell there.
 */
class Frame2 {

    final FrameAnimation owner;
    Sprite sprite;
    int duration;
    int tileX = -1;
    int tileY = -1;

    Frame2(FrameAnimation owner, Sprite sprite, int duration) {
        this.owner = owner;
        this.sprite = sprite;
        this.duration = duration;
    }

    /** The frame of cell (x, y) of the owner's sheet. */
    Frame2(FrameAnimation owner, int duration, int x, int y) {
        this.owner = owner;
        this.sprite = FrameAnimation.getTileSheet(owner).subBlock(x, y);
        this.duration = duration;
        this.tileX = x;
        this.tileY = y;
    }
}
