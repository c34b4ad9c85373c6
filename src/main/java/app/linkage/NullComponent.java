/*
 * A do-nothing Widget3: every lifecycle call and listener registration is ignored, and throttle
 * and speed always read as zero.
 */
package app.linkage;

/**
 * Placeholder component that ignores all operations.
 */
public class NullComponent extends Widget3 {

  @Override
  public void reset() {
  }

  @Override
  public double getThrottle() {
    return 0.;
  }

  @Override
  public double getSpeed() {
    return 0.;
  }

  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }

  /**
   * Listeners are dropped, so none is ever notified.
   */
  @Override
  public void addListener(DynamicLinker10 listener) {
  }

  @Override
  public void pause() {
    // nothing
  }


}
