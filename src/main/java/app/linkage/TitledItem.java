package app.linkage;

public class TitledItem extends WrappedText {
   private String title;
   private int iconSize;
   private Class targetClass;

   public TitledItem(BooleanOption option, String title) {
      super(option);
      this.title = title;
      this.setHighlighted(true);
   }

   public TitledItem(String text, String title) {
      super(text);
      this.title = title;
      this.setHighlighted(true);
   }

   public TitledItem(String text, String title, double scale, int iconSize) {
      super(text, scale);
      this.title = title;
      this.iconSize = iconSize;
      this.setHighlighted(true);
   }

   @Override
   protected void refreshOwnerState() {
      if (this.targetClass != null && AppController2.instance.getModules().getModule(this.targetClass).getAngle() != this.isExpanded() && !this.isSettled()) {
         this.toggleOwnerState();
      }

      super.refreshOwnerState();
   }

   @Override
   public double getThrottle() {
      return 20.0;
   }

   public void setTargetClass(Class targetClass) {
      this.targetClass = targetClass;
      this.addListener(new ClassInitTask(this, targetClass));
   }

   @Override
   protected void drawText() {
      FontRenderer2 renderer = this.createScaledRenderer(this.scale);
      double textSize = renderer.measureWidth(this.text);
      double textY = this.getRpm() + this.getHeight() / 2.0 - textSize / 2.0;
      RenderUtil.drawStringScaled(this.title, this.getGear() + 5.0 + 4.0, this.getRpm() + this.getHeight() / 2.0, this.iconSize, this.iconSize, this.color);
      renderer.drawString(this.text, this.getGear() + (double)this.iconSize + 10.0, textY, this.color);
   }
}
