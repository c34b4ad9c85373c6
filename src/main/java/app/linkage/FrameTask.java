/*
 * Paints one hundred 100-by-100 fills on the context's graphics, stepping each five right and
 * three down.
 */
package app.linkage;

class FrameTask implements Runnable {
   final GameContext context;
   final LinkedDemo model;

   FrameTask(LinkedDemo model, GameContext context) {
      this.model = model;
      this.context = context;
   }

   @Override
   public void run() {
      int count = 100;

      for (int i = 0; i < count; i++) {
         // All four colour components share c, running from 100 to 199.
         int c = i + 100;
         this.context.getGraphics().setColor(new Color2(c, c, c, c));
         this.context.getGraphics().fill(i * 5 + 50, i * 3 + 50, 100.0F, 100.0F);
      }
   }
}
