/*
 * Describes an open cubic Bezier curve through four stored points and turns it into a polyline of
 * evenly spaced parameter samples. pointAt evaluates one position. createPoints fills the
 * inherited points array with segments + 1 samples once pointsDirty has been set. transform maps
 * the four defining points through a matrix and builds a new curve from them rather than changing
 * this one.
 */
package app.linkage;

import app.Point2;

public class CubicBezierCurve extends Shape2
{
  private Point2 startPoint;
  private Point2 controlPoint1;
  private Point2 controlPoint2;
  private Point2 endPoint;
  private int segments;
  
  public CubicBezierCurve(Point2 start, Point2 control1, Point2 control2, Point2 end)
  {
    // Uses 20 segments by default, which gives 21 sampled points.
    this(start, control1, control2, end, 20);
  }
  
  public CubicBezierCurve(Point2 start, Point2 control1, Point2 control2, Point2 end, int segments)
  {
    // Builds new Point2 objects from the arguments rather than keeping the caller's references.
    startPoint = new Point2(start);
    controlPoint1 = new Point2(control1);
    controlPoint2 = new Point2(control2);
    endPoint = new Point2(end);
    this.segments = segments;
    // Marks the polyline as stale so that createPoints builds it from these points.
    pointsDirty = true;
  }
  
  @Override
  public boolean closed()
  {
    return false;
  }
  
  @Override
  public Shape2 transform(AffineTransform matrix)
  {
    float[] source = new float[8];
    float[] transformed = new float[8];
    
    source[0] = startPoint.x;
    source[1] = startPoint.y;
    source[2] = controlPoint1.x;
    source[3] = controlPoint1.y;
    source[4] = controlPoint2.x;
    source[5] = controlPoint2.y;
    source[6] = endPoint.x;
    source[7] = endPoint.y;
    
    // Transforms four x,y pairs, so the 8-float arrays hold exactly the start, both controls and
    // the end, in that order.
    matrix.transformPoints(source, 0, transformed, 0, 4);
    
    // Uses the four-argument constructor, so the new curve gets the default 20 segments, not this
    // curve's count.
    return new CubicBezierCurve(
      new Point2(transformed[0], transformed[1]),
      new Point2(transformed[2], transformed[3]),
      new Point2(transformed[4], transformed[5]),
      new Point2(transformed[6], transformed[7])
    );
  }
  
  public Point2 pointAt(float t)
  {
    // Cubic Bernstein weights
    float t2 = 1.0f - t;
    float t3 = t;
    // At t = 0.5 the four weights are 0.125, 0.375, 0.375 and 0.125, giving their midpoint blend.
    // At t = 0 only the start weight is 1; at t = 1 only the end weight is 1.
    float t22 = t2 * t2 * t2;
    float t23 = 3.0f * t2 * t2 * t3;
    float t32 = 3.0f * t2 * t3 * t3;
    float t33 = t3 * t3 * t3;
    
    float x
     = startPoint.x * t22
     + controlPoint1.x * t23
     + controlPoint2.x * t32
     + endPoint.x * t33;
     
    float y
     = startPoint.y * t22
     + controlPoint1.y * t23
     + controlPoint2.y * t32
     + endPoint.y * t33;
     
    return new Point2(x, y);
  }
  
  @Override
  protected void createPoints()
  {
    float step = 1.0f / segments;
    // Two floats per sample: 20 segments gives 21 samples and 42 floats, stored as x then y.
    points = new float[(segments + 1) * 2];
    
    for (int i = 0; i < segments + 1; i++)
    {
      // The last sample is segments * step, which is about 1.0, so the final point lands on or
      // next to the end point.
      Point2 point = pointAt(i * step);
      points[i * 2] = point.x;
      points[i * 2 + 1] = point.y;
    }
  }
}
