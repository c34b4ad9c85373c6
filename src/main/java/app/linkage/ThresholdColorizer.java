/*
 * On each update, colors the blend renderer by comparing the tracker's left counter with its
 * limit. A count of 5 with a limit of 5 gives the hover color, a count above the limit gives
 * translucent red, and a count below gives translucent green.
 */
package app.linkage;

import java.awt.Color;

class ThresholdColorizer implements Receiver {

  final TrackerOverlay owner;
  final BlendRenderer target;

  ThresholdColorizer(TrackerOverlay owner, BlendRenderer target) {
    this.owner = owner;
    this.target = target;
  }

  @Override
  public void update(BoardView model) {
    if (TrackerOverlay.getLeftCounter(owner).getCount() == TrackerOverlay.getLeftCounter(owner).getLimit()) { // equal -> hover color
      target.setColor(BoardView.hoverColor);
    } else if (TrackerOverlay.getLeftCounter(owner).getCount() > TrackerOverlay.getLeftCounter(owner).getLimit()) { // above -> red
      target.setColor(new Color(100, 0, 0, 125));
    } else { // below -> green
      target.setColor(new Color(0, 100, 0, 125));
    }
  }
}
