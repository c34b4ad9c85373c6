/*
 * Mutable holder for a color, an opacity and a visibility flag, with plain getters and setters.
 * Opacity starts at 1 and visible at false, and setOpacity takes any double without a range check.
 */
package app.linkage;

import java.awt.Color;

class PaintSettings
{
	private Color color;
	private double opacity = 1;
	private boolean visible;
	
	PaintSettings(Color color)
	{
		this.color = color;
	}
	
	public Color getColor()
	{
		return color;
	}
	
	public void setOpacity(double opacity)
	{
		this.opacity = opacity;
	}
	
	public boolean isVisible()
	{
		return visible;
	}
	
	public double getOpacity()
	{
		return opacity;
	}
	
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public void setColor(Color color)
	{
		this.color = color;
	}
}
