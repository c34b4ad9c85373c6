package app.linkage;

import java.util.Comparator;

class ValueComparator6 implements Comparator<Item>
{
  final KillAura2 owner;

  ValueComparator6(KillAura2 owner, Options2 ignored)
  {
    this(owner);
  }

  private ValueComparator6(KillAura2 owner)
  {
    this.owner = owner;
  }

  @Override
  public int compare(Item a, Item b)
  {
    return Float.compare(getPriority(a), getPriority(b));
  }

  private float getPriority(Item item)
  {
    LayoutNode n = new LayoutNode(item.getSharedData());
    return n.getMaxHeight();
  }
}
