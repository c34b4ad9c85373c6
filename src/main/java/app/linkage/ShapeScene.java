/*
 * Draws a set of gradient-filled shapes that spin in an 800 by 600 window. init builds the shapes
 * and gradients and keeps the context, update advances the rotation angle by elapsed time, and
 * render rotates the canvas before filling and outlining each shape. Key code 1 exits through the
 * stored context, so init must run before key input.
 */
package app.linkage;

public class ShapeScene extends BaseScene {
	
	private GameContext screen;
	private LinearGradient leftBar;
	private LinearGradient rightBar;
	private LinearGradient bottomBar;
	private Rectangle2 topBar;
	private Rectangle2 bottomBar2;
	private RoundedRectangle leftBar2;
	private RoundedRectangle rightBar2;
	private Polyline rBar;
	private float rotAngle;

	public ShapeScene() {
		super(Strings.get(3575));
	}
	
	public static void main(String[] argh) {
		try {
			ContextFactory.selectStrategy(2);
			GameWindow2 window = new GameWindow2(new ShapeScene());
			window.setDisplayMode(800, 600, false);
			window.start();
		} catch (FlaggedException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onKeyHook(int mKey, char chr) {
		if (mKey == 0x1) {
			screen.exit();
		}
	}

	@Override
	public void update(GameContext screen, int delta) {
		// The angle grows by 0.01 per unit of delta, e.g. delta 16 adds 0.16, so the spin follows
		// elapsed time rather than frame count.
		rotAngle += 0.01f * delta;
	}

	@Override
	public void render(GameContext screen, Graphics graphics) {
		// (400, 300) is the middle of the 800 by 600 display set in main, so every shape spins
		// about the window centre.
		graphics.rotate(400f, 300f, rotAngle);
		
		// fill shapes
		graphics.fill(topBar, leftBar);
		graphics.fill(leftBar2, leftBar);
		graphics.fill(rBar, rightBar);
		graphics.fill(bottomBar2, bottomBar);
		
		// draw shapes
		graphics.setAntiAlias(true);
		// The width set here holds for the draw calls that follow until it is changed below.
		graphics.setLineWidth(10f);
		graphics.draw(rightBar2, rightBar);
		
		graphics.setLineWidth(2f);
		graphics.draw(rBar, leftBar);
		graphics.setAntiAlias(false);
		
		graphics.fill(bottomBar2, bottomBar);
		graphics.setAntiAlias(true);
		graphics.setColor(Color2.outline);
		graphics.fillShape(bottomBar2);
		graphics.setAntiAlias(false);
	}

	@Override
	public void init(GameContext screen) throws FlaggedException {
		// Stored so onKeyHook can call exit.
		this.screen = screen;
		topBar = new Rectangle2(400f, 100f, 200f,
				150f);
		leftBar2 = new RoundedRectangle(150f, 100f, 200f, 150f, 50f);
		rightBar2 = new RoundedRectangle(150f, 300f, 200f, 150f, 50f);
		bottomBar2 = new Rectangle2(350f, 250f, 100f, 100f);
		rBar = new Polyline();
		rBar.addPoint(400f, 350f);
		rBar.addPoint(550f, 320f);
		rBar.addPoint(600f, 380f);
		rBar.addPoint(620f, 450f);
		rBar.addPoint(500f, 450f);
		
		// Each gradient runs from y -75 to 75, a span of 150 that matches the height of the
		// rectangles built above.
		leftBar = new LinearGradient(0f, -75f, Color2.leftStart, 0f, 75f,
				Color2.leftEnd, true);
		rightBar = new LinearGradient(0f, -75f, Color2.rightStart, 0f, 75f,
				Color2.rightEnd, true);
		bottomBar = new LinearGradient(-50f, -40f, Color2.bottomStart, 50f, 40f,
				Color2.bottomEnd, true);
	}

}
