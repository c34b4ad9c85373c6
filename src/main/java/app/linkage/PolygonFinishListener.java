/*
 * Handles placement events: on action 0 it flags and enables its owning slider and switches it to
 * mode 2. Every other action is ignored.
 */
package app.linkage;

class PolygonFinishListener
  implements PlacementHandler
{
  final Slider2 owner;
  
  PolygonFinishListener(Slider2 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void handle(Event event, int x, int y, int action)
  {
    if (action == 0)
    {
      owner.setFlagged(true);
      owner.setEnabled3(true);
      Slider2.setMode(owner, 2);
    }
  }
}
