/*
 * Task that sets its owner panel's mode to 3 when run.
 */
package app.linkage;

class ModeButtonAction implements Task {
   final SlideInPanel owner;

   ModeButtonAction(SlideInPanel owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      SlideInPanel.setMode(this.owner, 3);
   }
}
