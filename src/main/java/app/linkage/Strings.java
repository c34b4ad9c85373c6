package app.linkage;

/**
 * The table that the code's hidden strings are looked up in by index.
 * It holds no text: every lookup gives null.
 */
public class Strings {

	public static String get(int index) {
		return null;
	}
}
