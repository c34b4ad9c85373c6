/*
 * Flips the badge's toggled state and calls the badge listener's onToggle only when the new state
 * is on.
 */
package app.linkage;

class ToggleAction3 implements Action {

   final ItemBadge owner;

   ToggleAction3(ItemBadge badge) {
      this.owner = badge;
   }

   @Override
   public void run() {
      this.owner.setToggled(!this.owner.isToggled());
      if (this.owner.isToggled()) {
         ItemBadge.getListener(this.owner).onToggle();
      }
   }
}
