/*
 * Orders NamedEntry values by name, using the lexicographic order of String.compareTo.
 */
package app.linkage;

import java.util.Comparator;

class NodeNameComparator implements Comparator<NamedEntry> {

   @Override
   public int compare(NamedEntry first, NamedEntry second) {
      return first.getName().compareTo(second.getName());
   }
}
