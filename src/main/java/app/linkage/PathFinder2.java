/*
 * Finds a route between two points over a set of LayoutBox regions. Each point is mapped to the
 * first box that contains it, and costs are reset on every box. The goal then relaxes costs
 * outward from the source, and the source walks toward the goal, adding its points to a
 * DynamicLinker16. The list is bracketed by the exact start and goal coordinates. Optional
 * smoothing drops intermediate points whenever a straight line between their neighbours stays
 * inside boxes. Null is returned when either point lies outside all boxes or no route is found.
 */
package app.linkage;

import java.util.ArrayList;

public class PathFinder2
{
  private ArrayList nodes;

  public PathFinder2()
  {
    nodes = new ArrayList();
  }

  public PathFinder2(ArrayList list)
  {
    // The list's contents are copied into a new list, so later adds or removes on the caller's
    // list do not change this finder.
    nodes = new ArrayList();
    nodes.addAll(list);
  }

  public LayoutBox getNode(int index)
  {
    return (LayoutBox)nodes.get(index);
  }

  // Drops every middle point whose neighbours can be joined directly; the index only advances when nothing was removed.
  private void smoothPath(DynamicLinker16 arrayManager)
  {
    for (int i = 0; i < arrayManager.size() - 2; )
    {
      float p1x = arrayManager.getX(i);
      float p1y = arrayManager.getY(i);
      float p2x = arrayManager.getX(i + 2);
      float p2y = arrayManager.getY(i + 2);
      if (isSegmentClear(p1x, p1y, p2x, p2y, 0.1f))
        arrayManager.removeAt(i + 1);
      else
        i++;
    }
  }

  /**
   * Samples points every stepSize units from p1 toward p2, and any sample that lies in no box
   * fails the check. For (0,0) to (0.35,0) at step 0.1, dist is 0.35 and steps is 3, so x = 0, 0.1
   * and 0.2 are tested and p2 itself is not. When the points coincide, dist is 0, steps is 0 and
   * the result is true.
   */
  private boolean isSegmentClear(float p1x, float p1y, float p2x, float p2y, float stepSize)
  {
    float distx = p2x - p1x;
    float disty = p2y - p1y;
    float dist = (float)(Math.sqrt(distx * distx + disty * disty));
    float stepx = distx * stepSize / dist;
    float stepy = disty * stepSize / dist;
    int steps = (int)(dist / stepSize);
    for (int i = 0; i < steps; i++)
    {
      LayoutBox n = nodeAt(p1x + stepx * i, p1y + stepy * i);
      if (n == null)
        return false;
    }
    return true;
  }

  public DynamicLinker16 findPath(float startX, float startY, float goalX, float goalY, boolean smoothPath)
  {
    LayoutBox source = nodeAt(startX, startY);
    LayoutBox goal = nodeAt(goalX, goalY);
    if ((source == null) || (goal == null))
      return null;
    // Relaxation leaves its costs in the boxes, so they are cleared on every call before a new
    // search.
    for (int i = 0; i < nodes.size(); i++)
      ((LayoutBox)nodes.get(i)).resetCost();
    goal.relax(source, goalX, goalY, 0.0f);
    // Float.MAX_VALUE is the cost a box keeps when relaxation never reaches it.
    if (goal.getCost() == Float.MAX_VALUE)
      return null;
    if (source.getCost() == Float.MAX_VALUE)
      return null;
    DynamicLinker16 arrayManager = new DynamicLinker16();
    arrayManager.add(new Position3(startX, startY, null));
    if (source.findPath(goal, arrayManager) == false)
      return null;
    arrayManager.add(new Position3(goalX, goalY, null));
    if (smoothPath)
      this.smoothPath(arrayManager);
    return arrayManager;
  }

  /**
   * When boxes overlap, the first one in insertion order wins.
   */
  public LayoutBox nodeAt(float x, float y)
  {
    for (int i = 0; i < nodes.size(); i++)
    {
      LayoutBox box = getNode(i);
      if (box.contains(x, y))
        return box;
    }
    return null;
  }

  public void addNode(LayoutBox n)
  {
    nodes.add(n);
  }

  public int getNodeCount()
  {
    return nodes.size();
  }
}
