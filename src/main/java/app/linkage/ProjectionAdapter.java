package app.linkage;

import app.Point2;

/**
 * Maps a point to coordinates relative to the owner's origin, divided by its scale.
 */
class ProjectionAdapter implements Projector {
	final DemoGame4 owner;

	ProjectionAdapter(DemoGame4 owner) {
		this.owner = owner;
	}

	@Override
	public Point2 toNormalized(float gx, float gy) {
		// Offset runs origin minus point, so points past the origin come out negative: origin 100,
		// gx 40, scale 2 gives 30. A zero scale yields infinity or NaN, not an exception.
		float nx = (DemoGame4.getBounds(this.owner).originX() - gx) / DemoGame4.getBounds(this.owner).scaleX();
		float ny = (DemoGame4.getBounds(this.owner).originY() - gy) / DemoGame4.getBounds(this.owner).scaleY();
		return new Point2(nx, ny);
	}
}
