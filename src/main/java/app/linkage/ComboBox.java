/*
 * A drop-down selector widget made of an optional title label, a header panel whose label shows
 * the selected option's display text, and an options panel laid out as a grid with the given
 * column count. The constructor builds all three children and puts the settings button of each
 * SettingsModule option into the options panel, giving each button a handler that receives this
 * ComboBox. setScale and setOpacity pass their values on to the children, and setVisible draws the
 * grey backgrounds. The selected option lives in one field, read through getSelected or the static
 * selectedOf. The open state is kept only as the inverted hidden flag of the options panel.
 */
package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

public class ComboBox<T extends BaseBundle> extends Widget2 implements Collapsible, Interactive {
   private final ShadowPanel header;
   private final BlendRenderer headerPanel = new BlendRenderer(false);
   private TextLabel2 label;
   private final BlendRenderer optionsPanel = new BlendRenderer(false);
   private T selected;
   /**
    * Starts at 0.5 and is passed to every background draw in setVisible; only setOpenProgress
    * changes it.
    */
   private double openProgress = 0.5D;
   private final int columns;
   private static final int VISIBLE_ROWS = 2;

   public ComboBox(String title, int columns, T... options) {
      this.columns = columns;
      this.addChild(new GridLayout2(0.0D, 0.0D, 5000, 1, new Bounds2(0, 0, 0, 0)));
      if (title != null) {
         this.label = new TextLabel2(title, SlotIndex.ONE, 0.7D);
         this.label.setColor(Color.WHITE);
         this.label.setVisible2(false);
      }

      this.header = new ShadowPanel("", true);
      this.header.setVisible2(false);
      this.header.getLabel2().setColor(Color.WHITE);
      this.header.getLabel2().setVisible2(false);
      this.header.setHandler(new ToggleListener7(this));
      this.headerPanel.addChild(new GridLayout2(0.0D, 0.0D, 1, 2, new Bounds2(0, 0, 0, 0)));
      this.headerPanel.attachChild(this.header);
      this.headerPanel.setBorderColor(new Color(120, 120, 120));
      this.headerPanel.setVisible2(false);
      this.headerPanel.setActive3(true);
      this.optionsPanel.setHidden(false);
      // The grid is sized by options.length, so options that are not SettingsModule still count
      // towards the grid size even though no button is added for them.
      this.optionsPanel.addChild(new GridLayout2(0.0D, 0.0D, options.length, columns, new Bounds2(0, 2, 0, 2)));

      for (BaseBundle option : options) {
         if (option instanceof SettingsModule) {
            SettingsModule module = (SettingsModule)option;
            ShadowPanel button = module.getSettings();
            button.setHandler(new ReflectiveLinker34(this, module, option));
            // With a single column, a ChangeChecker handler is set after the ReflectiveLinker34
            // one.
            if (columns == 1) {
               button.setHandler(new ChangeChecker(this, option));
            }

            this.optionsPanel.attachChild(button);
         }
      }

      this.attachChild(this.label);
      this.attachChild(this.headerPanel);
      this.attachChild(this.optionsPanel);
   }

   @Override
   public void setScale(double scale) {
      super.setScale(scale);
      this.header.setScale(scale);

      // Each option button shares the width left after 4 units, so scale 100 with 2 columns gives
      // (100 - 4) / 2 = 48 per button.
      for (BoardView child : this.optionsPanel.getAllNodes()) {
         child.setScale((scale - 4.0D) / this.columns);
      }

      if (this.label != null) {
         this.label.setScale(scale);
      }
   }

   @Override
   public double getOpenProgress() {
      return this.openProgress;
   }

   /**
    * option must not be null: getDisplayName would call toString on it and throw.
    */
   public void setSelected(T option) {
      this.selected = option;
      this.header.getLabel2().setText3(this.getDisplayName(option));
      option.getCategory().getHoverColor();
   }

   @Override
   public void setOpacity(double opacity) {
      super.setOpacity(opacity);
      this.header.setOpacity(opacity);
      this.headerPanel.setOpacity(opacity);

      for (BoardView child : this.optionsPanel.getAllNodes()) {
         child.setOpacity(opacity);
      }

      if (this.label != null) {
         // The title is drawn at 60% of the widget's opacity, so 1.0 gives 0.6.
         this.label.setOpacity(opacity * 0.6D);
      }
   }

   private String getDisplayName(T option) {
      // Named options show describe(); any other option shows toString().
      return option instanceof Named ? option.describe() : option.toString();
   }

   /**
    * Static accessor on a raw ComboBox, so the selection comes back typed only as BaseBundle.
    */
   static BaseBundle selectedOf(ComboBox comboBox) {
      return comboBox.selected;
   }

   /**
    * Draws only when enabled, with blending on using the standard source-alpha factors and
    * texturing off, then turns texturing back on and blending off unconditionally.
    */
   @Override
   public void setVisible(boolean visible) {
      super.setVisible(visible);
      if (this.isEnabled()) {
         GL11.glEnable(3042);
         GL11.glDisable(3553);
         GL11.glBlendFunc(770, 771);
         // isCollapsed is true while the options panel is not hidden; in that case only the header
         // background is drawn, otherwise both panels get one.
         if (this.isCollapsed()) {
            RenderUtil.draw(new Color(45, 45, 45), this.getOpenProgress(), this.headerPanel, new Integer[]{4});
         } else {
            RenderUtil.draw(new Color(45, 45, 45), this.getOpenProgress(), this.headerPanel, 0, 2, 1);
            RenderUtil.draw(new Color(45, 45, 45), this.getOpenProgress(), this.optionsPanel, 0, 2, 3);
         }

         GL11.glEnable(3553);
         GL11.glDisable(3042);
      }

   }

   public T getSelected() {
      return this.selected;
   }

   @Override
   public boolean isCollapsed() {
      return !this.optionsPanel.isHidden();
   }

   @Override
   public void setCollapsed(boolean collapsed) {
      this.optionsPanel.setHidden(!collapsed);
   }

   @Override
   public void setOpenProgress(double progress) {
      this.openProgress = progress;
   }
}
