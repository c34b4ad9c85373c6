/*
 * Opens an 800x600 windowed scene whose init allocates two 2400x2400 sprites, calling build on
 * both and flush only on the first, while render and update do nothing.
 */
package app.linkage;

public class CanvasBenchmark extends BaseScene {

    @Override
    public void render(GameContext ctx, Graphics g) {

    }

    public CanvasBenchmark() {
        super(Strings.get(3134));
    }

    public static void main(String[] args) {
        try {
            GameWindow2 window = new GameWindow2(new CanvasBenchmark());
            window.setDisplayMode(800, 600, false);
            window.start();
        } catch (FlaggedException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void update(GameContext ctx, int delta) {

    }

    @Override
    public void init(GameContext ctx) throws FlaggedException {

        // Any Exception from sprite creation is printed and init then returns normally, so the
        // window still starts.
        try {

            int size = 2400;

            {
                Sprite image = new Sprite(size, size);
                image.build();
                image.flush();
            }

            {
                Sprite image2 = new Sprite(size, size);
                image2.build();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
