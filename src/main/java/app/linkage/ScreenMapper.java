/*
 * Maps a point for a shape: applies a layout at the point relative to origin, offsets the point by
 * the vector from source, scales it, and moves the canvas pen into the camera's span.
 */
package app.linkage;

import app.Point2;

final class ScreenMapper implements CoordinateTransform {

	final LayoutFactory    source;
	final float[]          origin;
	final float            scaleX;
	final float            scaleY;
	final Sprite           camera;

	ScreenMapper(LayoutFactory source, float[] offset, float scaleWidth, float scaleHeight, Sprite camera) {
		this.source = source;
		this.origin = offset;
		this.scaleX = scaleWidth;
		this.scaleY = scaleHeight;
		this.camera = camera;
	}

	@Override
	public float[] transform(Shape2 shape, float x, float y) {
		source.createLayout(shape, x - origin[0], y - origin[1]).apply();

		Point2 velocity = source.createShape(shape, x, y);
		float result = x + velocity.x;
		float suitorx = y + velocity.y;
		float scaledx = result * scaleX;
		float scaledy = suitorx * scaleY;
		float offsetx = camera.getOffsetX() + (camera.getSpanX() * scaledx);
		float offsety = camera.getOffsetY() + (camera.getSpanY() * scaledy);

		ShapeDrawer.getCanvas().moveTo(offsetx, offsety);

		// Adds the vector a second time, unscaled: x 1 with velocity x 2 gives 3, then 5.
		return new float[] { result + velocity.x, suitorx + velocity.y};
	}
}
