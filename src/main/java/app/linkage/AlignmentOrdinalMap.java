/*
 * Builds a table that maps each Alignment2 constant's ordinal to a fixed case number from 1 to 6,
 * so a switch can branch on these numbers. Any constant missing at run time is skipped and its
 * slot stays 0.
 */
package app.linkage;

/** Map helper for {@code switch} over {@link Alignment2} enum ordinals. */
class AlignmentOrdinalMap {
	/**
	 * Sized from values(), so every ordinal is a valid index; a slot not set below reads 0.
	 */
	static final int[] alignmentOrdinals = new int[Alignment2.values().length];

	static {
		// Each store has its own try, so a NoSuchFieldError for one missing constant still leaves
		// the others filled.
		try {
			alignmentOrdinals[Alignment2.RIGHT.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			alignmentOrdinals[Alignment2.LEFT.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			alignmentOrdinals[Alignment2.VERTICAL_CENTRE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			alignmentOrdinals[Alignment2.BOTTOM.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		try {
			alignmentOrdinals[Alignment2.TOP.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
		}
		try {
			alignmentOrdinals[Alignment2.HORIZONTAL_CENTRE.ordinal()] = 6;
		} catch (NoSuchFieldError e) {
		}
	}
}
