/*
 * Widens an inherited draggable entity by 5 units on the left and 10 in width for its bounds and
 * scroll-bar background. It also shifts its layout area right by 5 and offsets throttle and speed
 * values before the superclass receives them.
 */
package app.linkage;

public abstract class BoundedWidget extends DraggableEntity
{
	// Bounds reach 5 to the left of the content and 10 beyond its width.
	@Override
	public Rect3 getBounds()
	{
		if (open)
			return new Rect3(getLeft() - 5.0D, getTop(), getContentWidth() + 10, getOpenHeight());
		else
			return new Rect3(getLeft() - 5.0D, getTop(), getContentWidth() + 10, getContentHeight());
	}
	
	@Override
	public void setThrottle(double val)
	{
		super.setThrottle(val + 5);
	}

	@Override
	public void setSpeed(double val)
	{
		// Example: setSpeed(30) passes 20 to the superclass, and setThrottle(30) passes 35.
		super.setSpeed(val - 10);
	}
	
	@Override
	public void layout()
	{
		area = new Rect3(area.getX() + 5, area.getY(), area.getWidth(), area.getHeight());
		super.layout();
	}

	@Override
	public void drawScrollBar(boolean extended)
	{
		RenderUtil.drawRoundedRectSimple(getLeft() - 5.0D, getTop(),
				getContentWidth() + 10,
				extended ? listHeight + 2.0D : getContentHeight() + 2.0D, getColor());
	}
}
