/*
 * Immutable holder for a priority, a Shape2 source, an SvgStyle target and an AffineTransform. The
 * PHASE constants number five phases from 1 to 5.
 */
package app.linkage;

public class EventContext {
   /**
    * priority is stored exactly as given, with no check against these phase values.
    */
   public static final int PHASE_START = 1;
   public static final int PHASE_END = 2;
   public static final int PHASE_TICK = 3;
   public static final int PHASE_RENDER = 4;
   public static final int PHASE_OTHER = 5;
   private int priority;
   private Shape2 source;
   private SvgStyle target;
   private AffineTransform context;

   public EventContext(int priority, Shape2 source, SvgStyle target, AffineTransform context) {
      this.source = source;
      this.target = target;
      this.priority = priority;
      this.context = context;
   }

   public AffineTransform getContext() {
      return this.context;
   }

   public SvgStyle getTarget() {
      return this.target;
   }

   public Shape2 getSource() {
      return this.source;
   }

   public int getPriority() {
      return this.priority;
   }
}
