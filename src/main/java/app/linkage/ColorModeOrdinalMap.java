/*
 * Fills ordinalMap once at class load: the five listed ColorMode constants get 1 to 5 by ordinal,
 * and all other ordinals keep 0. Each store has its own catch, so one failure leaves only that
 * slot at 0.
 */
package app.linkage;

// Maps ColorMode ordinals to switch case numbers
class ColorModeOrdinalMap {
	static final int[] ordinalMap;

	static {
		ordinalMap = new int[ColorMode.values().length];

		try {
			ordinalMap[ColorMode.BLOCK_CHILD.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}

		try {
			ordinalMap[ColorMode.RAINBOW.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}

		try {
			ordinalMap[ColorMode.SATURATION.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}

		try {
			ordinalMap[ColorMode.VIBRANCE.ordinal()] = 4;
		} catch (NoSuchFieldError ex) {
		}

		try {
			ordinalMap[ColorMode.OPACITY.ordinal()] = 5;
		} catch (NoSuchFieldError ex) {
		}
	}
}
