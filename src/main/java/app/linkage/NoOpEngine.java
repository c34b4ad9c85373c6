package app.linkage;

public class NoOpEngine implements Engine {
   @Override
   public void reset() {
   }

   @Override
   public int measureWidth(float panelHeight, float contentHeightOrZero, boolean keepAspectRatio) {
      return 0;
   }

   @Override
   public boolean isVisibleAt(float currentX) {
      return false;
   }

   @Override
   public boolean isEnabled() {
      return false;
   }

   @Override
   public int getState() {
      return 0;
   }

   @Override
   public int layoutWithBounds(float panelHeight, float contentHeightOrZero, boolean keepAspectRatio, float minWidth, float minHeight, float maxValue) {
      return 0;
   }

   @Override
   public int layout(float panelHeight, float contentHeightOrZero, boolean keepAspectRatio) {
      return 0;
   }

   @Override
   public float getProgress() {
      return 0.0F;
   }
}
