package app.linkage;

class CacheNode implements Comparable<CacheNode>
{
  int priority;
  ItemSlot root;
  ItemSlot[] slots;
  boolean ready;
  int depth;
  ListNode owner;

  CacheNode(int priority)
  {
    this.priority = priority;
    this.root = null;
    this.slots = null;
    this.ready = false;
    this.depth = 0;
    this.owner = null;
  }

  @Override
  public int compareTo(CacheNode other)
  {
    if (null == other) {
      return -1;
    }
    return this.priority - other.priority;
  }

  void setSlots(ItemSlot[] slots, int depth, boolean ready)
  {
    this.slots = slots;
    this.depth = depth;
    this.ready = ready;
  }
}
