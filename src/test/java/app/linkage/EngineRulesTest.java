/*
 * Checks engine logic without a display: affine transforms, shape intersection and containment,
 * the Solver's cut and union of outlines, triangulation of a concave outline, path-finding on a
 * small tile map by grid search and by packed navigation boxes, an XML loader and a particle
 * spawner. Results of the Solver are checked only through their areas, computed here by the
 * shoelace formula, so vertex order and starting point are not pinned. The same 5x5 tile map feeds
 * both path-finding tests.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The geometry, path-finding and particle rules the engine demos rest on (no display). */
class EngineRulesTest {

	/** 5x5 tiles, '#' blocked. */
	private static final String[] MAP = { ".....", ".###.", "...#.", ".#.#.", ".#..." };

	/**
	 * MAP is read as MAP[y].charAt(x), so y picks the row; getCapacity and getMode both give 5,
	 * the side of MAP, and every tile has density 1.
	 */
	private static final Sampler3 TILES = new Sampler3() {
		public int getCapacity() {
			return 5;
		}

		public int getMode() {
			return 5;
		}

		public boolean isBlocked(GameHandler context, int x, int y) {
			return MAP[y].charAt(x) == '#';
		}

		public float sampleDensity(GameHandler context, int x, int y) {
			return 1;
		}

		public void setDimensions(int x, int y) {
		}
	};

	/**
	 * Sums the cross products of each vertex with the next, wrapping the last to the first by the
	 * modulo; half the absolute value is the area whatever the winding. For the unit square
	 * (0,0),(1,0),(1,1),(0,1) the terms are 0, 1, 1, 0, giving 2 and area 1.
	 */
	private static float area(Shape2 shape) {
		float[] p = shape.getPoints();
		float sum = 0;
		for (int i = 0; i < p.length; i += 2) {
			int j = (i + 2) % p.length;
			sum += p[i] * p[j + 1] - p[j] * p[i + 1];
		}
		return Math.abs(sum) / 2;
	}

	@Test
	void transformsApplyTheInnerTransformFirstAndMoveShapes() {
		// The inner scale runs first: (1, 1) scaled by (2, 3) is (2, 3), then moved 5 along x is
		// (7, 3).
		AffineTransform t = new AffineTransform(AffineTransform.translation(5, 0), AffineTransform.scale(2, 3));
		float[] p = { 1, 1 };
		t.transformPoints(p, 0, p, 0, 1);
		assertArrayEquals(new float[] { 7, 3 }, p, 1e-4f);
		assertArrayEquals(new float[] { 1, 2, 11, 12 },
				new LineSegment(0, 0, 10, 10).transform(AffineTransform.translation(1, 2)).getPoints(), 1e-4f);
		p = new float[] { 20, 10 };
		// A quarter turn about (10, 10) takes a point 10 to the right of the centre to 10 below
		// it, (10, 20).
		AffineTransform.rotationAbout((float) Math.PI / 2, 10, 10).transformPoints(p, 0, p, 0, 1);
		assertArrayEquals(new float[] { 10, 20 }, p, 1e-4f);
	}

	@Test
	void shapesIntersectAndContainByTheirOutlines() {
		// Two circles of radius 10 meet when their centres are under 20 apart: 19 overlaps, 21
		// does not; a line at y 9 crosses the circle, one at y 11 misses it.
		assertTrue(new Circle(0, 0, 10).intersects(new Circle(19, 0, 10)));
		assertFalse(new Circle(0, 0, 10).intersects(new Circle(21, 0, 10)));
		assertTrue(new Circle(0, 0, 10).intersects(new LineSegment(-20, 9, 20, 9)));
		assertFalse(new Circle(0, 0, 10).intersects(new LineSegment(-20, 11, 20, 11)));
		// The notch is the square from (10, 10) to (20, 20), which the L's outline leaves out.
		Polyline l = new Polyline(new float[] { 0, 0, 20, 0, 20, 10, 10, 10, 10, 20, 0, 20 });
		assertTrue(l.contains(5, 15));
		assertFalse(l.contains(15, 15), "the notch of the L is outside");
	}

	@Test
	void solverCutsAndJoinsOutlines() {
		Solver solver = new Solver();
		// Cutting the 1x1 overlap from a 2x2 square leaves 3; joining the two squares gives 4 + 4
		// - 1 = 7.
		Shape2[] cut = solver.solve(new Rectangle2(0, 0, 2, 2), new Rectangle2(1, 1, 2, 2));
		assertEquals(1, cut.length);
		assertEquals(3, area(cut[0]), 1e-3);
		Shape2[] joined = solver.solveAlternate(new Rectangle2(0, 0, 2, 2), new Rectangle2(1, 1, 2, 2));
		assertEquals(7, area(joined[0]), 1e-3);
		// A band 2 wide, from x 4 to 6, crossing the whole height splits the 10x10 square into two
		// 40-unit pieces.
		Shape2[] split = solver.solve(new Rectangle2(0, 0, 10, 10), new Rectangle2(4, -1, 2, 12));
		assertEquals(2, split.length);
		assertEquals(80, area(split[0]) + area(split[1]), 1e-3);
	}

	@Test
	void concaveOutlinesTriangulate() {
		Sampler2 triangles = new Polyline(new float[] { 0, 0, 20, 0, 20, 10, 10, 10, 10, 20, 0, 20 }).getSampler();
		assertNotNull(triangles);
		// A simple outline of 6 vertices triangulates into 6 - 2 = 4 triangles.
		assertEquals(4, triangles.size());
	}

	@Test
	void aStarFindsTheWayRoundWallsAndNoneIntoThem() {
		// The walls at (1, 3) and (1, 4) force the route up and round: (0,4), (0,3), (0,2), (1,2),
		// (2,2), (2,3), (2,4), (3,4), (4,4), nine tiles counting both ends.
		DynamicLinker16 path = new Grid(TILES, 100, false, new ManhattanCost(1)).findPath(null, 0, 4, 4, 4);
		assertEquals(9, path.size());
		for (int i = 1; i < path.size(); i++) {
			float step = Math.abs(path.getX(i) - path.getX(i - 1)) + Math.abs(path.getY(i) - path.getY(i - 1));
			assertEquals(1, step, 1e-6, "one tile a step");
			assertFalse(TILES.isBlocked(null, (int) path.getX(i), (int) path.getY(i)));
		}
		// The goal tile (1, 1) is a wall, so no path is found and null comes back.
		assertNull(new Grid(TILES, 100, false, new ManhattanCost(1)).findPath(null, 0, 0, 1, 1));
	}

	@Test
	void navigationBoxesGiveASmoothedPath() {
		PathFinder2 boxes = new QuadTreePacker().packAll(TILES);
		// Points are tile centres, at .5 offsets, and the path must begin and end on the given
		// points.
		DynamicLinker16 path = boxes.findPath(0.5f, 4.5f, 4.5f, 4.5f, false);
		assertEquals(0.5f, path.getX(0), 1e-6);
		assertEquals(4.5f, path.getX(path.size() - 1), 1e-6);
		// The smoothed path, asked for with true, must have fewer points than the plain one.
		assertTrue(boxes.findPath(0.5f, 4.5f, 4.5f, 4.5f, true).size() < path.size());
		assertNull(boxes.findPath(0.5f, 4.5f, 1.5f, 1.5f, false), "the goal is in a wall");
	}

	@Test
	void xmlLoaderReadsElementsAttributesAndText() throws Exception {
		// The input mixes single-quoted attributes, element text and self-closing elements, and
		// the map holds three child elements in all.
		String xml = "<map width='3' scale='1.5'><layer name='a'>grass</layer><layer name='b'/><tile/></map>";
		app.ValueNode map = new ValueFactory().parseDocument("map.xml",
				new java.io.ByteArrayInputStream(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		assertEquals("map", map.getTagName());
		assertEquals(3, map.getIntAttribute("width"));
		assertEquals(1.5, map.getDoubleAttribute("scale"), 1e-9);
		assertEquals(3, map.getChildren().size());
		assertEquals(2, map.getChildrenNamed("layer").size());
		assertEquals("grass", map.getChildrenNamed("layer").get(0).getText());
		assertEquals("b", map.getChildrenNamed("layer").get(1).getAttribute("name"));
		assertEquals("none", map.getAttributeOr("missing", "none"));
	}

	@Test
	void particleSystemSpawnsAndAgesOut() {
		Scene system = new Scene((Sprite) null);
		system.add(new ParticleSpawner(100, 200, 40));
		system.update(100);
		assertEquals(6, system.getCount());
		for (int i = 0; i < 30; i++) {
			system.update(100);
		}
		// After 31 updates of 100 ms, 3.1 s in all, spawning and ageing out have settled, so the
		// count is checked within a range rather than exactly.
		int count = system.getCount();
		assertTrue(count >= 40 && count <= 55, "1 s of life at one per 20 ms holds about 50: " + count);
	}
}
