/*
 * Holds four edge coordinates in an EnumMap keyed by Alignment2, plus an anchor side, an align
 * side and a spacing, all set in the constructor. Width is right minus left and height is bottom
 * minus top, so left 10 and right 50 give a width of 40. getSides returns the map field itself, so
 * entries changed through it also change the derived width and height.
 */
package app.linkage;

import java.util.EnumMap;
import java.util.Map;

class Margins2 {
	private Alignment2 anchorSide;
	private Alignment2 alignSide;
	private double spacing;
	private Map<Alignment2, Double> sides = new EnumMap<Alignment2, Double>(
			Alignment2.class);

	public Margins2(double left, double top, double right, double bottom,
			Alignment2 anchorSide, Alignment2 alignSide, double spacing) {
		sides.put(Alignment2.LEFT, left);
		sides.put(Alignment2.TOP, top);
		sides.put(Alignment2.RIGHT, right);
		sides.put(Alignment2.BOTTOM, bottom);
		this.anchorSide = anchorSide;
		this.alignSide = alignSide;
		this.spacing = spacing;
	}

	public double getSpacing() {
		return spacing;
	}

	public Map<Alignment2, Double> getSides() {
		return sides;
	}

	public double getWidth() {
		return sides.get(Alignment2.RIGHT) - sides.get(Alignment2.LEFT);
	}

	public Alignment2 getAnchorSide() {
		return anchorSide;
	}

	public Alignment2 getAlignSide() {
		return alignSide;
	}

	public double getHeight() {
		return sides.get(Alignment2.BOTTOM) - sides.get(Alignment2.TOP);
	}
}
