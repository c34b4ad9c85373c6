/*
 * Orders integer indexes into the handles list by the score of each handle's target, so sorting
 * indexes ranks the handles.
 */
package app.linkage;

import java.util.Comparator;
import java.util.List;

class ScoreComparator8 implements Comparator<Integer> {

  final List handles;

  final SortedIntList ranks;

  ScoreComparator8(SortedIntList ranks, List handles) {
    this.ranks = ranks;
    this.handles = handles;
  }

  @Override
  public int compare(Integer o1, Integer o2) {
    // A bad index, a non-InventoryHandle element or a scoring failure is logged, and the pair
    // counts as equal.
    try {
      TargetEntry stack1 = ((InventoryHandle) handles.get(o1)).getTarget();
      TargetEntry stack2 = ((InventoryHandle) handles.get(o2)).getTarget();
      return Double.compare(TargetController.scoreTarget(stack1), TargetController.scoreTarget(stack2));
    } catch (Exception e) {
      AppController2.logException(e);
    }
    return 0; // equal
  }
}
