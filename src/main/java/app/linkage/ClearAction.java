/*
 * Deactivates the held session, then calls getPrimaryBar with null on the session's owner.
 */
package app.linkage;

import app.Session;

class ClearAction implements Action {

   final Session owner;

   ClearAction(Session session) {
      this.owner = session;
   }

   @Override
   public void run() {
      this.owner.setActive(false);
      Session.getOwner(this.owner).getPrimaryBar((Session) null);
   }
}
