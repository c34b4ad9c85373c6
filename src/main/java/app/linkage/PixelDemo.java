/*
 * Builds a 320×200 pixel buffer once in init, turns it into a sprite, and draws that sprite at
 * (50, 50) each frame inside an 800×600 window. Key code 1 ends the process.
 */
package app.linkage;

public class PixelDemo extends BaseScene {
   
   private Sprite pixelImage;
   
   public PixelDemo() {
      super(Strings.get(165));
   }
   
   @Override
   public void update(GameContext context, int deltaTime) {
   }
   
   @Override
   public void onKeyHook(int key, char character_code) {
      if (key == 1) {
         System.exit(0);
      }
   }
   
   @Override
   public void init(GameContext context) throws FlaggedException {
      // Row 20 gets 0xFF for all four trailing arguments, which forms a horizontal line. Every
      // other pixel gets x, y, 0 and 0xFF, so (100, 50) gets 100, 50, 0, 0xFF. x runs up to 319
      // and y up to 199.
      PixelBuffer buffer = new PixelBuffer(320, 200);
      for (int x = 0; x < 320; x++) {
         for (int y = 0; y < 200; y++) {
            if (y == 20) {
               buffer.setPixel(x, y, 0xFF, 0xFF, 0xFF, 0xFF);
            } else {
               buffer.setPixel(x, y, x, y, 0, 0xFF);
            }
         }
      }
      pixelImage = buffer.createDefaultView();
   }
   
   @Override
   public void draw(GameContext context, Graphics getGraphics2D) {
      pixelImage.draw(50.0f, 50.0f);
   }
   
   public static void main(String[] args) {
      try {
         GameWindow2 window = new GameWindow2(new PixelDemo());
         window.setDisplayMode(800, 600, false);
         window.start();
      } catch (FlaggedException ex) {
         ex.printStackTrace();
      }
   }
   
}
