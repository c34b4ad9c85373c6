package app.linkage;

/**
 * One stroke of the mouse trail GameScene3 draws while a button is held: a line from where the mouse was to
 * where it went.
 */
class Effect {
    final GameScene3 scene;
    private final int oldX, oldY, newX, newY;

    Effect(GameScene3 scene, int oldX, int oldY, int newX, int newY) {
        this.scene = scene;
        this.oldX = oldX;
        this.oldY = oldY;
        this.newX = newX;
        this.newY = newY;
    }

    public void draw(Graphics g) {
        g.drawLine(oldX, oldY, newX, newY);
    }
}
