/*
 * Scales a point by fixed factors, maps it into the sprite's offset and span, then issues a moveTo
 * on the drawer canvas. It always returns null.
 */
package app.linkage;

final class PointScaler implements CoordinateTransform
{
  final float scaleX;
  final float scaleY;
  final Sprite mapping;
  
  PointScaler(float scaleX, float scaleY, Sprite mapping)
  {
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.mapping = mapping;
  }
  
  @Override
  public float[] transform(Shape2 shape, float x, float y)
  {
    float scaledX = x * scaleX;
    float scaledY = y * scaleY;
    // With offset 10, span 2 and scaled x 3, mappedX is 16.
    float mappedX = mapping.getOffsetX() + mapping.getSpanX() * scaledX;
    float mappedY = mapping.getOffsetY() + mapping.getSpanY() * scaledY;
    // Only submits the mapped coordinate; the point itself is left unchanged
    ShapeDrawer.getCanvas().moveTo(mappedX, mappedY);
    return null;
  }
}
