/*
 * fire ignores the instance's cancelled flag. It returns the static locked value, shared by all
 * LockEvents and changed only through setLocked.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.Collection;

public class LockEvent extends Event2 {
   private static boolean locked;

   @Override
   public boolean fire() {
      return locked;
   }

   public static void setLocked(boolean value) {
      locked = value;
   }

   /**
    * Returns a new empty list on every call.
    */
   public Collection getScores() {
      return new ArrayList();
   }
}
