/*
 * Runs demo scenes in a real 800x600 window on the Xvfb display and checks what they draw by
 * reading pixels back from the frame buffer. run wraps a scene in a Renderer that forwards init,
 * update and render to it, counts rendered frames, and after each render hands the frame number
 * and context to a FrameCheck; when the check returns false the renderer calls context.exit(),
 * after which window.start() returns and the test's assertions run. Results leave the lambdas
 * through arrays and lists, since lambdas may only capture effectively final locals.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The engine's demo programs, run in a real window (Xvfb) through GameWindow2 as their mains start them. */
class EngineDemosTest {

	/**
	 * The display must exist before any window opens; start returns at once when the server is
	 * already up.
	 */
	@BeforeAll
	static void display() throws Exception {
		TestDisplay.start();
	}

	/** Runs the scene's frames in an 800x600 window; each frame hands the context to the check, until it says stop. */
	interface FrameCheck {
		boolean after(int frame, GameContext context) throws FlaggedException;
	}

	private static void run(BaseScene scene, FrameCheck check) throws FlaggedException {
		// frame starts at 0 and only grows, so frame + 1 never equals -1 and Space is never
		// pressed.
		run(scene, -1, check);
	}

	/** As above, with Space pressed before the update of frame spaceAt. */
	private static void run(BaseScene scene, int spaceAt, FrameCheck check) throws FlaggedException {
		GameWindow2 window = new GameWindow2(new Renderer() {
			int frame;

			public void init(GameContext context) throws FlaggedException {
				context.setStatsVisible(false);
				scene.init(context);
			}

			public void update(GameContext context, int delta) throws FlaggedException {
				// frame counts the frames already rendered, so with spaceAt 3 Space goes down in
				// the update after the second render, before frame 3 is drawn.
				if (frame + 1 == spaceAt) {
					context.getInput().keyEvent(57, ' ', true, 0);
				}
				scene.update(context, delta);
			}

			public void render(GameContext context, Graphics g) throws FlaggedException {
				scene.render(context, g);
				// frame is incremented before the check, so the first check sees 1.
				if (!check.after(++frame, context)) {
					context.exit();
				}
			}

			public String getTitle() {
				return scene.getTitle();
			}

			public boolean isVisible() {
				return true;
			}
		});
		window.setDisplayMode(800, 600, false);
		window.start();
	}

	@Test
	void pixelDemoDrawsItsGeneratedImage() throws Exception {
		List<int[]> seen = new ArrayList<>();
		// Returning false stops after the first frame, so all three readings come from frame 1;
		// the image is read at an offset of 50, 50, so image pixel (100, 60) is window pixel (150,
		// 110), and (40, 40) lies before the image.
		run(new PixelDemo(), (frame, context) -> {
			seen.add(TestDisplay.pixel(context, 50 + 100, 50 + 60));
			seen.add(TestDisplay.pixel(context, 50 + 30, 50 + 20));
			seen.add(TestDisplay.pixel(context, 40, 40));
			return false;
		});
		assertArrayEquals(new int[] { 100, 60, 0 }, seen.get(0), "pixel (x, y) of the image is (x, y, 0)");
		assertArrayEquals(new int[] { 255, 255, 255 }, seen.get(1), "row 20 is white");
		assertArrayEquals(new int[] { 0, 0, 0 }, seen.get(2), "outside the image");
	}

	@Test
	void shapeDemo4DrawsAWidePathAndSpaceTogglesTheFill() throws Exception {
		int[] lit = new int[3];
		ShapeDemo4 demo = new ShapeDemo4();
		// Frame 2 is read before Space and frame 3 after it; returning false at frame 3 ends the
		// run, and the assertions below expect the frame 2 reading to be the larger of the two.
		run(demo, 3, (frame, context) -> {
			if (frame == 2) {
				lit[0] = TestDisplay.litPixels(context);
			} else if (frame == 3) {
				lit[1] = TestDisplay.litPixels(context);
				// A sum of the three channels above 0 means the pixel is not black.
				lit[2] = TestDisplay.pixel(context, 100, 100)[0] + TestDisplay.pixel(context, 100, 100)[1]
						+ TestDisplay.pixel(context, 100, 100)[2];
			}
			return frame < 3;
		});
		assertTrue(lit[1] > 10000, "the path is drawn 50 px wide: " + lit[1]);
		assertTrue(lit[0] > lit[1], "filled covers more than the outline alone: " + lit[0] + " / " + lit[1]);
		assertTrue(lit[2] > 0, "the path's start point is on the stroke");
	}

	@Test
	void shapeSceneFillsGradientsTurnsAndQuitsOnEscape() throws Exception {
		ShapeScene scene = new ShapeScene();
		List<Integer> colours = new ArrayList<>();
		// The check would allow 50 frames, but Esc at frame 5 makes the scene exit on its own, so
		// exactly 5 counts are recorded.
		run(scene, (frame, context) -> {
			java.util.Set<Integer> distinct = new java.util.HashSet<>();
			// Sixty samples down the column at x 400, y from 100 to 454; packing RGB into one int
			// lets the set count distinct colours.
			for (int y = 100; y < 460; y += 6) {
				int[] p = TestDisplay.pixel(context, 400, y);
				distinct.add(p[0] << 16 | p[1] << 8 | p[2]);
			}
			colours.add(distinct.size());
			if (frame == 5) {
				// The key goes to the scene straight through onKeyHook, not through the context's
				// input.
				scene.onKeyHook(1, (char) 27);
			}
			return frame < 50;
		});
		assertEquals(5, colours.size(), "Esc ends the loop through the scene's own exit");
		assertTrue(colours.get(4) > 8, "gradient fills give many colours: " + colours.get(4));
	}

	@Test
	void canvasBenchmarkBuildsAndFreesItsImagesAndDrawsNothing() throws Exception {
		// Errors the benchmark prints rather than throws would go to System.err, so it is captured
		// and searched, and the finally restores it.
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		int[] lit = new int[1];
		System.setErr(new PrintStream(captured, true));
		try {
			run(new CanvasBenchmark(), (frame, context) -> {
				lit[0] = TestDisplay.litPixels(context);
				return false;
			});
		} finally {
			System.setErr(err);
		}
		assertFalse(captured.toString().contains("Exception"), captured.toString());
		// The first frame must have no pixel that is not black.
		assertEquals(0, lit[0]);
	}
}
