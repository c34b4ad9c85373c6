/*
 * Draws a sprite at an integer position with its own width, height and tint. Width and height
 * start at the sprite's size and the tint at Color2.DEFAULT. Setters only store values, and each
 * draw call passes the current ones to the sprite.
 */
package app.linkage;

public class Brush2
{
	private Sprite image;
	private int posX, posY;
	private Color2 color = Color2.DEFAULT;
	private float width, height;
	
	public Brush2(Sprite sprite, int pX, int pY)
	{
		image = sprite;
		posX = pX;
		posY = pY;
		width = sprite.getWidth();
		height = sprite.getHeight();
	}
	
	public void setHeight(float height)
	{
		this.height = height;
	}
	
	public Color2 getColor()
	{
		return color;
	}
	
	public void setY(int posY)
	{
		this.posY = posY;
	}
	
	public float getHeight()
	{
		return height;
	}
	
	public void setX(int posX)
	{
		this.posX = posX;
	}
	
	public void setWidth(float width)
	{
		this.width = width;
	}
	
	public void draw()
	{
		// Scaling comes only from the stored width and height, so changing them stretches the
		// image without touching the sprite.
		image.draw(posX, posY, width, height, color);
	}
	
	public float getWidth()
	{
		return width;
	}
	
	public void setColor(Color2 newColor)
	{
		color = newColor;
	}
	
	public int getY()
	{
		return posY;
	}
	
	public int getX()
	{
		return posX;
	}
}
