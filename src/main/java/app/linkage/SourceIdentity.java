/*
 * Reduces a LayoutNode to a single int hash and compares instances by that hash alone, so any two
 * sources with equal hashes count as the same.
 */
package app.linkage;

import java.util.Objects;

class SourceIdentity {

   boolean changed = false;

   private final int hash;

   public SourceIdentity(LayoutNode src) {
      // A null source gives hash 0. With the session feature on, the hash comes from the session
      // content; otherwise it comes from the node's class, so all nodes of one class match.
      if (src == null) {
         hash = 0;
      } else {
         if (src.isEnabled(LinkedStrings.SESSION_FEATURE)) {
            hash = new SessionHandle(src).getSession().getContent().hashCode();
         } else {
            hash = src.getNode().getClass().hashCode();
         }
      }
   }

   @Override
   public boolean equals(Object other) {
      if (other instanceof SourceIdentity) {
         return ((SourceIdentity) other).getHash() == getHash();
      }
      return false;
   }

   @Override
   public int hashCode() {
      // Objects.hash of one int yields 31 + hash, for example 36 for hash 5, which agrees with
      // equals.
      return Objects.hash(getHash());
   }

   public int getHash() {
      return hash;
   }
}
