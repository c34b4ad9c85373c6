/*
 * A StepHeightEvent fixed to the default type, so building one stores the entity's current value
 * in StepHeightEvent.realHeight.
 */
package app.linkage;

public class DefaultStepHeightEvent extends StepHeightEvent {
   public DefaultStepHeightEvent(Object handle) {
      super(IoMode.OFF, handle);
   }
}
