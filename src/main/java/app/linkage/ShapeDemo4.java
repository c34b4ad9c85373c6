/*
 * Runs a scene that builds a five-point polyline and a curve from three curveTo calls in init.
 * Each frame it draws only the curve, using stroke width 50, and it toggles the fill flag on each
 * press of key code 57.
 */
package app.linkage;

public class ShapeDemo4 extends BaseScene {

	private Polyline outline = new Polyline();

	private Curve curve = new Curve(100,100);

	private float spacing = 10;

	private boolean filled = true;

	public ShapeDemo4() {
		super(Strings.get(5196));
	}

	public static void main(String[] argv) {
		try{
			// The factory is selected and enabled before the window and scene are created.
			ContextFactory.selectFactory(4);
			ContextFactory.getFactory().setEnabled(true);
			GameWindow2 window = new GameWindow2(new ShapeDemo4());
			window.setDisplayMode(800, 600, false);
			window.start();

		} catch(FlaggedException ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void init(GameContext container) throws FlaggedException {
		outline.addPoint(100,100);
		outline.addPoint(200,80);
		outline.addPoint(320,150);
		outline.addPoint(230,210);
		outline.addPoint(170,260);

		// Each call passes six coordinates, read as three x,y pairs.
		curve.curveTo(200, 200, 200, 100, 100, 200);

		curve.curveTo(400, 100, 400, 200, 200, 100);

		curve.curveTo(500, 500, 400,200,200,100);
	}

	@Override
	public void render(GameContext container, Graphics g) throws FlaggedException {

		// The fill flag is applied before drawing on every frame, so a toggle shows on the next
		// render.
		g.setFilled(filled);
		g.setStrokeWidth(50.0f);
		g.setColor(Color2.strokeColor);
		g.draw(curve);
	}

	@Override
	public void update(GameContext container, int delta) throws FlaggedException {

		// One press flips the fill mode once.
		if (container.getInput().isPressed(57)) {
			 filled = !filled;
		}
	}

}
