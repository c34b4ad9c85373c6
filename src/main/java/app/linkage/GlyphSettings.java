package app.linkage;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * A font drawn from the outlines of a java.awt font (a TrueType file or a font of the system). Glyphs are made
 * on demand: addGlyphs queues the characters of a text, and loadGlyphs draws queued glyphs with the font's
 * effects (the ImageRenderers in getEffects(), e.g. a colour fill of the outline) into 512 x 512 page textures.
 * Text is drawn with the glyphs loaded so far; a glyph not loaded yet is left out but still takes its space.
 */
public class GlyphSettings implements TextRenderer {

    private static final int PAGE_SIZE = 512;

    private final Font font;
    private final FontRenderContext renderContext = new FontRenderContext(null, true, true);
    private final int ascent;
    private final int descent;
    private final int leading;

    private final List effects = new ArrayList();
    private final HashMap<Integer, Glyph2> glyphs = new HashMap<Integer, Glyph2>();
    private final List<Glyph2> queued = new ArrayList<Glyph2>();

    /** The page being filled: its texture as an image, and where the next glyph goes. */
    private Sprite page;
    private int pageX, pageY, rowHeight;

    /** The TrueType font ref (a class path resource, else a file), at size pixels. */
    public GlyphSettings(String ref, int size, boolean bold, boolean italic) throws GameException {
        this(load(ref).deriveFont((bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), (float) size));
    }

    public GlyphSettings(Font font) {
        this.font = font;
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = g.getFontMetrics(font);
        g.dispose();
        ascent = metrics.getAscent();
        descent = metrics.getDescent();
        leading = metrics.getLeading();
    }

    private static Font load(String ref) throws GameException {
        try (InputStream in = Sprite.open(ref)) {
            return Font.createFont(Font.TRUETYPE_FONT, in);
        } catch (IOException | FontFormatException e) {
            throw new GameException("Failed to load font: " + ref, e);
        }
    }

    public Font getFont() {
        return font;
    }

    /** The effects glyphs are drawn with, in order (ImageRenderers). */
    public List getEffects() {
        return effects;
    }

    public List getProperties() {
        return getEffects();
    }

    /** The space kept above a glyph's outline in its image: none, effects draw within the outline's bounds. */
    public int getBorderTop() {
        return 0;
    }

    public int getBorderBottom() {
        return 0;
    }

    public int getBorderLeft() {
        return 0;
    }

    public int getBorderRight() {
        return 0;
    }

    /** From the top of a line to its baseline. */
    public int getAscent() {
        return ascent;
    }

    public int getBaseline() {
        return getAscent();
    }

    @Override
    public int getLineHeight() {
        return ascent + descent + leading;
    }

    // glyphs

    /** The glyph of the code point, made (and queued for loading) the first time it is asked for. */
    private Glyph2 glyph(int codePoint) {
        Glyph2 glyph = glyphs.get(codePoint);
        if (glyph == null) {
            GlyphVector vector = font.createGlyphVector(renderContext, new String(Character.toChars(codePoint)));
            Rectangle bounds = vector.getGlyphPixelBounds(0, renderContext, 0, 0);
            glyph = new Glyph2(codePoint, bounds, vector, 0, this);
            glyphs.put(codePoint, glyph);
            queued.add(glyph);
        }
        return glyph;
    }

    /** Queues the glyphs of the text's characters that are not made yet. */
    public void addGlyphs(String text) {
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            int codePoint = text.codePointAt(i);
            if (codePoint != '\n') {
                glyph(codePoint);
            }
        }
    }

    /** Queues the printable ASCII glyphs. */
    public void addGlyphs() {
        for (char c = 32; c < 127; c++) {
            glyph(c);
        }
    }

    /** Loads all queued glyphs. */
    public void loadGlyphs() throws GameException {
        loadGlyphs(-1);
    }

    /** Loads at most max queued glyphs (all if max is negative), oldest first; glyphs need an effect to be seen. */
    public void loadGlyphs(int max) throws GameException {
        if (effects.isEmpty() && !queued.isEmpty()) {
            throw new GameException("The font has no effect to draw its glyphs with");
        }
        int count = max < 0 ? queued.size() : Math.min(max, queued.size());
        for (int i = 0; i < count; i++) {
            Glyph2 glyph = queued.remove(0);
            if (glyph.getWidth() > 0 && glyph.getHeight() > 0) {
                place(glyph);
            }
        }
    }

    /** Draws the glyph with the effects and copies it into the page (a new page when it is full). */
    private void place(Glyph2 glyph) {
        int w = glyph.getWidth();
        int h = glyph.getHeight();
        if (page != null && pageX + w > PAGE_SIZE) {
            pageX = 0;
            pageY += rowHeight;
            rowHeight = 0;
        }
        if (page == null || pageY + h > PAGE_SIZE) {
            page = new Sprite(PAGE_SIZE, PAGE_SIZE);
            page.setTexture(MathUtil2.getInstance().create(PAGE_SIZE, PAGE_SIZE, GL11.GL_NEAREST));
            pageX = 0;
            pageY = 0;
            rowHeight = 0;
        }

        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (Object effect : effects) {
            ((ImageRenderer) effect).render(image, g, this, glyph);
        }
        g.dispose();

        ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = image.getRGB(x, y);
                pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            }
        }
        pixels.flip();
        page.bind();
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, pageX, pageY, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        GlTexture.unbindCurrent();

        glyph.setTexture(page.subImage(pageX, pageY, w, h));
        pageX += w;
        rowHeight = Math.max(rowHeight, h);
    }

    // drawing

    public void drawString(float x, float y, String text) {
        drawString(x, y, text, Color2.WHITE);
    }

    public void drawString(float x, float y, String text, Color2 color) {
        drawTextBounded(x, y, text, color, 0, text.length() - 1);
    }

    @Override
    public void drawPlainText(float x, float y, String text) {
        drawString(x, y, text);
    }

    @Override
    public void drawText(float x, float y, String text, Color2 color) {
        drawString(x, y, text, color);
    }

    /** Draws the characters start to end (indexes in text) of the text, each where it is in the whole text. */
    @Override
    public void drawTextBounded(float x, float y, String text, Color2 color, int start, int end) {
        int lineStart = 0;
        float lineY = y;
        while (lineStart <= text.length()) {
            int lineEnd = text.indexOf('\n', lineStart);
            if (lineEnd < 0) {
                lineEnd = text.length();
            }
            String line = text.substring(lineStart, lineEnd);
            GlyphVector vector = layout(line);
            for (int i = 0; i < vector.getNumGlyphs(); i++) {
                int index = vector.getGlyphCharIndex(i);
                if (lineStart + index < start || lineStart + index > end) {
                    continue;
                }
                Glyph2 glyph = glyphs.get(line.codePointAt(index));
                if (glyph == null || glyph.getTexture() == null) {
                    continue;
                }
                Rectangle bounds = vector.getGlyphPixelBounds(i, renderContext, 0, 0);
                glyph.getTexture().draw(x + bounds.x - getBorderLeft(), lineY + glyph.getTop(), color);
            }
            lineStart = lineEnd + 1;
            lineY += getLineHeight();
        }
    }

    // measuring

    private GlyphVector layout(String line) {
        return font.layoutGlyphVector(renderContext, line.toCharArray(), 0, line.length(), Font.LAYOUT_LEFT_TO_RIGHT);
    }

    /** The width of the widest line: how far its characters move the pen. */
    public int getWidth(String text) {
        int width = 0;
        for (String line : text.split("\n", -1)) {
            width = Math.max(width, (int) Math.ceil(layout(line).getLogicalBounds().getWidth()));
        }
        return width;
    }

    @Override
    public int getTextWidth(String text) {
        return getWidth(text);
    }

    /** From the top of the text's first line to the top of the first line's ink (0 if it has none). */
    public int getYOffset(String text) {
        String first = text.split("\n", -1)[0];
        Rectangle ink = layout(first).getPixelBounds(renderContext, 0, 0);
        if (ink.isEmpty()) {
            return 0;
        }
        return ascent + ink.y - getBorderTop();
    }

    /** From the top of the first line to the bottom of the lowest ink in the text. */
    public int getHeight(String text) {
        String[] lines = text.split("\n", -1);
        int height = 0;
        for (int i = 0; i < lines.length; i++) {
            Rectangle ink = layout(lines[i]).getPixelBounds(renderContext, 0, 0);
            if (!ink.isEmpty()) {
                height = Math.max(height, i * getLineHeight() + ascent + ink.y + ink.height + getBorderBottom());
            }
        }
        return height;
    }

    @Override
    public int getTextHeight(String text) {
        return getHeight(text);
    }
}
