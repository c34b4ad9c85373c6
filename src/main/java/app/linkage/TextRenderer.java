package app.linkage;

/**
 * A font that draws text: what Graphics draws its strings with.
 */
public interface TextRenderer {

	void drawPlainText(float x, float y, String text);

	void drawText(float x, float y, String text, Color2 color);

	void drawTextBounded(float x, float y, String text, Color2 color, int start, int end);

	int getTextWidth(String text);

	int getTextHeight(String text);

	int getLineHeight();
}
