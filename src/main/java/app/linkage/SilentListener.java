/*
 * Gives each Listener5 callback in this class an empty body, so events are accepted and dropped.
 * The only state is an enabled flag, true by default, which setEnabled changes and isEnabled
 * reports.
 */
package app.linkage;

public class SilentListener implements Listener5 {

   /**
    * Starts as true. No callback here reads it, so it only changes what isEnabled reports to
    * callers.
    */
   private boolean enabled = true;

   @Override
   public void update(int channel) {
   }

   @Override
   public void update() {
   }

   @Override
   public void update(int x0, int x1, int y0, int y1) {
   }

   @Override
   public void update(int keyCode, int shiftMask) {
   }

   @Override
   public void change(int vk, int action, int modifiers, int aux) {
   }

   @Override
   public void change() {
   }

   @Override
   public void change(int note, char key) {
   }

   @Override
   public void change(int key, int glyph, int flag) {
   }

   @Override
   public void change(int param, int value) {
   }

   @Override
   public void change(int keyCode) {
   }

   @Override
   public void reset(int mode) {
   }

   @Override
   public void mark(int param) {
   }

   @Override
   public void unmark(int action) {
   }

   @Override
   public void select(int id) {
   }

   @Override
   public void handle(int width, int height, int format) {
   }

   @Override
   public void handle(InputEvent2 e) {
   }

   @Override
   public void handle(int note, char velocity) {
   }

   /**
    * Changes only the reported flag; the callbacks do nothing whether it is true or false.
    */
   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   @Override
   public boolean isEnabled() {
      return enabled;
   }

   @Override
   public void handle(int channel, int word, int byteIndex, int shift) {
   }

   @Override
   public void show(int mode) {
   }

   @Override
   public void hide(int mode) {
   }

   @Override
   public void apply(int op) {
   }
}
