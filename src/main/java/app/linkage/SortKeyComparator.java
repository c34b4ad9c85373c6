/*
 * Orders method references by name and breaks ties by owner name, so methods with the same name
 * sort alphabetically by owner.
 */
package app.linkage;

import java.util.Comparator;

class SortKeyComparator implements Comparator<MethodRef> {

  @Override
  public int compare(MethodRef ref1, MethodRef ref2) {
    int keyCompare = ref1.getName().compareTo(ref2.getName());
    if (keyCompare == 0)
      keyCompare = ref1.getOwner().getName().compareTo(ref2.getOwner().getName());
    return keyCompare;
  }

}
