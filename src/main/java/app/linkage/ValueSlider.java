/*
 * A slider widget bound to a BoundedSlider: on each frame start applies any active drag to the
 * setting, draws the label, an accent segment left of the thumb, a track segment right of it and
 * the thumb, and places a SliderInput child at the right edge. A click inside the slider's hit
 * band starts a drag, and updateDrag turns the mouse offset into a stepped, rounded value until
 * the left button is released. layoutThumb animates the thumb toward the setting's position within
 * the range, and stop and reset toggle the track animation in pairs tracked by pending.
 */
package app.linkage;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class ValueSlider extends Widget {
   private SliderInput handle;
   private BoundedSlider setting;
   private double step;
   private DoubleRange thumb;
   protected DoubleRange track;
   private String unitLabel;
   /**
    * True after stop has toggled the track; reset toggles it back once the pointer leaves, so
    * every toggle is paired.
    */
   private boolean pending;
   private Color textColor;
   private Bounds labelBounds;
   private Double lastValue;
   private double minValue;
   private double maxValue;
   /**
    * Range in whole hundredths divided by 10000; min 0 and max 10 give (1000 - 0) / 10000 = 0.1.
    */
   private double unit;
   /**
    * Decimal places used when rounding a dragged value: 1, or 10 when the step is 0.01 or smaller.
    */
   private int decimals;
   private double fraction;
   private static boolean ready;

   public double getMinValue() {
      return this.minValue;
   }

   public double getMaxValue() {
      return this.maxValue;
   }

   public BoundedSlider getBinding() {
      return this.setting;
   }

   public String getUnitLabel() {
      return this.unitLabel;
   }

   public double getStep() {
      return this.step;
   }

   @Override
   public void reset() {
      if (this.pending && !this.isHovered()) {
         this.track.toggle();
         this.pending = false;
      }
   }

   @Override
   public void start() {
      // The drag is applied before labelBounds is rebuilt below, so it uses the bounds from the
      // previous frame.
      this.updateDrag();
      this.updateState();
      FontRenderer2 font = this.getFont(this.fraction);
      double textHeight = font.getTextHeight(this.getText());
      double thumbSize = this.track.getValue();
      double lineY = this.getY() + 12.5 + textHeight;
      double thumbX = this.getX() + this.thumb.getValue();
      font.drawString(this.getText(), this.getX() + 5.0, this.getY() + 5.0, this.textColor);
      this.handle.setX(this.getX() + this.getFullWidth() - 5.0 - this.handle.getFullWidth());
      this.handle.setY(this.getY() + 5.0);
      // Rebuilt each frame from the thumb's animated position; drawing and hit testing both depend
      // on it.
      this.labelBounds = createRect(thumbX, lineY + 0.5, this.track.getMax() / 2.0);
      double leftLength = this.labelBounds.getX() - this.getX() - 5.0;
      double rightLength = this.getX() + this.getFullWidth() - this.labelBounds.getX() - 5.0;
      if (leftLength > 0.0) {
         RenderUtil.drawDefaultShadowRect(this.getX() + 5.0, lineY + 0.5, leftLength - 1.5, 0.5, Palette2.accent(), false, 0.5F, 1.0F);
      }

      if (rightLength > 0.0) {
         RenderUtil.drawDefaultShadowRect(
            this.labelBounds.getX() + 9.5, lineY + 0.5, rightLength - 9.5, 0.5, Palette2.track, false, 0.5F, 1.0F
         );
      }

      RenderUtil.drawBorderedRect(
         (float)(thumbX - thumbSize / 2.0), (float)(lineY + 0.5 - thumbSize / 2.0), (float)thumbSize, 1.0F, Palette2.accent(), 0.0, this.getOpacity()
      );
   }

   @Override
   public void stop() {
      if (!this.pending) {
         this.track.toggle();
      }

      this.pending = true;
   }

   @Override
   public void pause() {
   }

   private void updateDrag() {
      if (this.enabled) {
         if (!Interactive.isButtonDown(MouseButton.LEFT_CLICK.ordinal())) {
            this.enabled = false;
         } else {
            double trackWidth = this.getFullWidth() - 10.0 - this.labelBounds.getWidth();
            double offset = this.area.x - this.getX() + this.getWidth() - 5.0 - this.labelBounds.getWidth() / 2.0;
            double value = snapToStep(this.minValue, trackWidth, this.step, this.unit, offset);
            // Dragging to the far end yields the exact maximum in fine-step mode
            if (offset / trackWidth * 100.0 >= 100.0 && this.decimals == 10) {
               value = this.maxValue;
            }

            // Rounding through the decimal string with HALF_UP avoids binary fractions, so 0.35 at
            // one decimal becomes 0.4.
            value = new BigDecimal("" + value).setScale(this.decimals, RoundingMode.HALF_UP).doubleValue();
            if (this.setting != null) {
               // When the setting already equals lastValue, the new value is not written.
               if (this.setting.getAngle().equals(this.lastValue)) {
                  return;
               }

               this.setting.setClampedValue(value);
            }
         }
      }
   }

   public DecimalFormat getFormat() {
      return this.setting.getFormat();
   }

   @Override
   public double getThrottle() {
      return 25.0;
   }

   public void setMinValue(double value) {
      this.minValue = value;
   }

   public void setMaxValue(double value) {
      this.maxValue = value;
   }

   public void setStep(double value) {
      this.step = value;
   }

   public ValueSlider(String name, double min, double max, double step) {
      super(name);
      this.unitLabel = "";
      this.fraction = 0.75;
      this.labelBounds = new Bounds(0.0, 0.0, 0.0, 0.0);
      this.thumb = new DoubleRange(0.0, 0.0, 0.0);
      this.track = new DoubleRange(0.15, 7.0, 8.0);
      this.textColor = Palette2.text;
      this.lastValue = -1.0;
      this.minValue = min;
      this.maxValue = max;
      this.step = step;
      this.unit = ((int)(max * 100.0) - (int)(min * 100.0)) / 10000.0;
      this.decimals = 1;
      this.handle = new SliderInput(this);
      this.addChildren(new UiElement[]{this.handle});
      if (step <= 0.01) {
         this.decimals = 10;
      }
   }

   @Override
   public double getSpeed() {
      return 110.0;
   }

   @Override
   public void addListener(ClickEvent event) {
      // The hit band spans the full widget width but only the label's vertical extent.
      Bounds hitBox = new Bounds(this.getX(), this.labelBounds.getY(), this.getFullWidth(), this.labelBounds.getHeight());
      if (hitBox.contains(event.getRow(), event.getColumn())) {
         this.area = RenderUtil.getMousePosition();
         this.enabled = true;
      }
   }

   public static boolean isReady() {
      return ready;
   }

   public static void setReady(boolean value) {
      ready = value;
   }

   public ValueSlider(BoundedSlider setting) {
      this(setting.describe(), ((Slider)setting.getSlider()).getMin(), ((Slider)setting.getSlider()).getMax(), setting.getStep());
      this.unitLabel = ((Slider)setting.getSlider()).getUnit();
      this.setting = setting;
      this.setDescription(((Slider)setting.getSlider()).getDescription());
      this.bind(setting);
      setting.addListener(new SliderListener(this));
      this.layoutThumb();
   }

   private void layoutThumb() {
      double trackWidth = this.getFullWidth() - 10.0;
      // Progress is clamped to 0..1; min 0, max 10 and a value of 2.5 give 0.25.
      double progress = this.setting != null ? (this.setting.getAngle() - this.minValue) / (this.maxValue - this.minValue) : 0.0;
      if (progress > 1.0) {
         progress = 1.0;
      } else if (progress < 0.0) {
         progress = 0.0;
      }

      // With a track width of 100, a track maximum of 8 and progress 0.25: (100 - 8) * 0.25 + 5 +
      // 4 = 32.
      double target = (trackWidth - this.track.getMax()) * progress + 5.0 + this.track.getMax() / 2.0;
      double current = this.thumb.getValue();
      // A new range starting at the current position restarts the animation from there instead of
      // jumping.
      this.thumb = new DoubleRange(0.05, current, target);
      this.thumb.begin();
   }

   public static boolean isNotReady() {
      boolean readyNow = isReady();

      try {
         return !readyNow;
      } catch (LinkFailure failure) {
         throw passThrough(failure);
      }
   }

   private static LinkFailure passThrough(LinkFailure failure) {
      return failure;
   }

   static void updateLayout(ValueSlider slider) {
      slider.layoutThumb();
   }

   static {
      // Class loading sets the shared ready flag, so isNotReady returns false from then on unless
      // setReady clears it.
      if (!isReady()) {
         setReady(true);
      }
   }
}
