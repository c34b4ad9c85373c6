/*
 * An Event2 that holds the ObjectHandle given at construction and returns it from getItemStack.
 */
package app.linkage;

public class ItemStackEvent extends Event2 {
   private final ObjectHandle itemStack;

   public ItemStackEvent(ObjectHandle itemStack) {
      this.itemStack = itemStack;
   }

   /**
    * Only delegates, so firing behaves exactly as in Event2.
    */
   @Override
   public boolean fire() {
      return super.fire();
   }

   public ObjectHandle getItemStack() {
      return this.itemStack;
   }
}
