/*
 * Represents an idle state by passing IoMode.ON to StateEvent's constructor.
 */
package app.linkage;

public class IdleStateEvent extends StateEvent {
   public IdleStateEvent() {
      super(IoMode.ON);
   }
}
