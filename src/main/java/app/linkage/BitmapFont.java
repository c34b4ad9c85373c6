/*
 * Measures and draws text with a bitmap font whose glyph metrics and kerning pairs are parsed from
 * a line-based text stream and whose image is a Sprite. The constructors set the texture and the
 * cache flag before calling load, which fills the sparse glyph array and the line height that
 * every measuring and drawing method reads afterwards. Drawing goes through one RenderContext
 * shared by all instances; whole-string draws can be recorded into up to 200 numbered lists, and
 * the same per-string cache entry also holds the width, ascent and height once they are measured.
 * The static part near the end rebuilds encoded class, field and method names at run time,
 * resolves them by reflection and links lazily created call sites to them; the parser's delimiter,
 * prefix and message strings come from the decodeString methods built on those call sites.
 */
package app.linkage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Each of the three measuring methods reads its result from, and writes it into, a different field
 * of the same EntryData that drawTextBounded created for the string, so a measurement is only
 * remembered for strings that were drawn whole while caching was on.
 */
public class BitmapFont implements TextRenderer {
	
	/**
	 * Static, so every font issues its binds, translations and list commands through the same
	 * context returned once by ContextFactory.
	 */
	private static RenderContext glState = ContextFactory.getStrategy();

	/**
	 * Caps the string cache and also sets how many consecutive list numbers load reserves, so list
	 * numbers stay within textureBase to textureBase + 199.
	 */
	private static final int MAX_CACHE_SIZE = 200;
    /**
     * Must be final before load runs: load reserves lists only when it is true, and it is switched
     * off there if the reservation returns 0.
     */
    private boolean cacheEnabled = true;
    /**
     * First reserved list number; it stays -1 when caching was off at load time.
     */
    private int textureBase = -1;
    /**
     * Written only through setEvictIndex and setEvictEntry; drawTextBounded uses them once the
     * cache is full, reusing evictIndex as the list number and removing evictEntry's label from
     * the cache.
     */
    private int evictIndex;
    private EntryData evictEntry;
	
	private Sprite texture;
	private int lineHeight;
	/**
	 * Indexed directly by character code, with length maxId + 1 from load; codes with no parsed
	 * glyph hold null and codes at or past the length are skipped by every loop.
	 */
	private Placement[] glyphs;
	/**
	 * Upper bound accepted for a glyph id in parseGlyph; a larger id aborts the whole load with a
	 * FlaggedException.
	 */
	private static final int MAX_GLYPH_ID = 255;
	/**
	 * Keyed by the full text string, valued by EntryData; the font passes itself in so the map can
	 * reach the accessors below.
	 */
	private final LinkedHashMap glyphCache = new LruMap(this, MAX_CACHE_SIZE, 1.0F, true);

	/**
	 * cacheEnabled is assigned before load because load reads it to decide whether to reserve list
	 * numbers.
	 */
	public BitmapFont(final String resourceID, final InputStream dataStream, 
            final InputStream textureStream, final boolean cacheEnabled) throws FlaggedException {
        texture = new Sprite(textureStream, resourceID, false);
        this.cacheEnabled = cacheEnabled;
        load(dataStream);
    }
    
    /**
     * Leaves cacheEnabled at its default of true, so load reserves lists unless the render context
     * returns 0.
     */
    public BitmapFont(final String resourceID, final InputStream dataStream, 
    		final InputStream textureStream) throws FlaggedException {
        texture = new Sprite(textureStream, resourceID, false);
        load(dataStream);
    }

    /**
     * The first id names the glyph data stream, read through ResourceRegistry; the second names
     * the image handed to Sprite.
     */
    public BitmapFont(final String resourceID, final String resourceID2,
            final boolean cacheEnabled) throws FlaggedException {
        texture = new Sprite(resourceID2);
        this.cacheEnabled = cacheEnabled;
        load(ResourceRegistry.getResourceStream(resourceID));
    }

    /**
     * Reuses an already built Sprite instead of loading an image; caching stays at its default.
     */
    public BitmapFont(final String resourceID, final Sprite sprite) throws FlaggedException {
        texture = sprite;
        load(ResourceRegistry.getResourceStream(resourceID));
    }
    
    public BitmapFont(final String resourceID, final String resourceID2) throws FlaggedException {
        texture = new Sprite(resourceID2);
        load(ResourceRegistry.getResourceStream(resourceID));
    }
    
    public BitmapFont(final String resourceID, final Sprite sprite,
    		final boolean cacheEnabled) throws FlaggedException {
    	texture = sprite;
    	this.cacheEnabled = cacheEnabled;
    	load(ResourceRegistry.getResourceStream(resourceID));
    }
    
    /**
     * Sums, per line, the kerning against the previous glyph plus each glyph's advance, and
     * returns the widest running total; characters with no glyph add nothing.
     */
    @Override
    public int getTextWidth(final String text) {
        EntryData charData = null;
        if (cacheEnabled) {
            charData = (EntryData) glyphCache.get(text);
            // A cached width is returned only when drawTextBounded created an entry for exactly
            // this string and an earlier call already filled secondValue.
            if (charData != null && charData.secondValue != null) {
                return charData.secondValue.intValue();
            }
        }
        int maxWidth = 0;
        int currentWidth = 0;

        Placement lastGlyph = null;
        final int len = text.length();
        for (int c = 0; c < len; c++) {
            char currentChar = text.charAt(c);
            
            // A newline restarts the running width but keeps the widest line seen so far in
            // maxWidth; lastGlyph is not reset here.
            if (currentChar == '\n') {
                currentWidth = 0;
                continue;
            }
            
            // Characters beyond the parsed range contribute no width and do not change lastGlyph.
            if (currentChar >= glyphs.length) {
                continue;
            }

            Placement glyph = glyphs[currentChar];
            if (glyph != null) {
                if (lastGlyph != null) {
                	// lookupValue gives the kerning stored for the previous glyph against this
                	// character, added before this glyph's own size.
                	currentWidth += lastGlyph.lookupValue(currentChar);
                }
                lastGlyph = glyph;
                // Every character but the last adds depth, while the final character adds bottom;
                // for "AB" with A.depth 10, a kerning of -1 for A then B and B.bottom 8, the width
                // is 10 - 1 + 8 = 17.
                if (c < len - 1) {
                	currentWidth += glyph.depth;
                } else {
                	currentWidth += glyph.bottom;
                }
                maxWidth = Math.max(maxWidth, currentWidth);
            }
        }
        // The width is stored only into an existing entry, so measuring never adds strings to the
        // cache; the cast to short wraps totals above 32767.
        if (charData != null) {
            charData.secondValue = new Short((short) maxWidth);
        }
        return maxWidth;
    }
    
    // Accessors used by the glyph and cache classes of this package
    static Sprite getTexture(BitmapFont font) {
    	return font.texture;
    }
    
    static EntryData getEvictEntry(BitmapFont font) {
    	return font.evictEntry;
    }
    
    static int setEvictIndex(BitmapFont font, int index) {
    	font.evictIndex = index;
    	return index;
    }
    
    static EntryData setEvictEntry(BitmapFont font, EntryData entry) {
    	font.evictEntry = entry;
    	return entry;
    }
    
    /**
     * Scans only the first line and returns the smallest offsetY among its glyphs, that is the
     * glyph reaching highest; the result is cached in firstValue like the width.
     */
    public int getAscent(final String text) {
        EntryData charData = null;
        if (cacheEnabled) {
            charData = (EntryData) glyphCache.get(text);
            if (charData != null && charData.firstValue != null) {
                return charData.firstValue.intValue();
            }
        }
    
        // Text with no newline is scanned to its end.
        int firstNewline = text.indexOf('\n');
        if (firstNewline == -1) {
            firstNewline = text.length();
        }

        // Starting value for the minimum, returned unchanged when the first line has no known
        // glyph, including for empty text.
        int maxAscent = 10000;
        for (int c = 0; c < firstNewline; c++) {
            char currentChar = text.charAt(c);
            if (currentChar >= glyphs.length) {
                continue;
            }
            Placement glyph = glyphs[currentChar];
            if (glyph != null) {
            	maxAscent = Math.min(glyph.offsetY, maxAscent);
            }
        }
        if (charData != null) {
            charData.firstValue = new Short((short) maxAscent);
        }
        return maxAscent;
    }

	@Override
	public int getLineHeight() {
		return lineHeight;
	}


    /**
     * Adds one line height per newline to the tallest glyph on the last line; taller glyphs on
     * earlier lines do not change the result because currentHeight is reset at each newline.
     */
    @Override
    public int getTextHeight(final String text) {
        EntryData charData = null;
        if (cacheEnabled) {
            charData = (EntryData) glyphCache.get(text);
            if (charData != null && charData.thirdValue != null) {
                return charData.thirdValue.intValue();
            }
        }
        int lineCount = 0;
        int currentHeight = 0;
        for (int c = 0; c < text.length(); c++) {
            char currentChar = text.charAt(c);
            if (currentChar == '\n') {
                lineCount++;
                currentHeight = 0;
            } else if (currentChar != ' ' && currentChar < glyphs.length) {
            	Placement glyph = this.glyphs[currentChar];
                if (glyph != null) {
                	currentHeight = Math.max(glyph.padding + glyph.offsetY, currentHeight);
                }
            }
        }
        // For "ab\ncd" with a line height of 20 and a tallest glyph of 18 on the second line, the
        // result is 18 + 1 * 20 = 38.
        int maxHeight = currentHeight + lineCount * getLineHeight();
        if (charData != null) {
        	charData.thirdValue = new Short((short) maxHeight);
        }
        return maxHeight;
    }
    
	/**
	 * Reads one glyph line as alternating label and value tokens, keeping each value token and
	 * skipping the label before it; a malformed number throws NumberFormatException, which is not
	 * caught here.
	 */
	private Placement parseGlyph(final String line) throws FlaggedException {
		StringTokenizer st;
		Placement glyph = new Placement(this, null);

		st = new StringTokenizer(line, decodeString0(4011, 290856669765855L));
		// The first two tokens are discarded, so the id is the third token.
		st.nextToken();
		st.nextToken();
		glyph.left = Short.parseShort(st.nextToken());
		// A negative id marks a line to ignore: null tells load not to store it.
		if (glyph.left < 0) {
			return null;
		}
		if (glyph.left > MAX_GLYPH_ID) {
			throw new FlaggedException(decodeString1(4012, 290856669765855L)+glyph.left + decodeString2(4013, 290856669765855L) +MAX_GLYPH_ID);
		}
		st.nextToken();
		glyph.top = Short.parseShort(st.nextToken());
		st.nextToken();
		glyph.right = Short.parseShort(st.nextToken());
		st.nextToken();
		glyph.bottom = Short.parseShort(st.nextToken());
		st.nextToken();
		glyph.padding = Short.parseShort(st.nextToken());
		st.nextToken();
		glyph.offsetX = Short.parseShort(st.nextToken());
		st.nextToken();
		glyph.offsetY = Short.parseShort(st.nextToken());
		st.nextToken();
		glyph.depth = Short.parseShort(st.nextToken());
		
		// rebuild runs after all eight values are set so it sees the complete metrics.
		glyph.rebuild();
		// The space glyph is left out so it cannot set the line height; every other glyph raises
		// lineHeight to its padding + offsetY if that is larger.
		if (glyph.left != ' ') {
			lineHeight = Math.max(glyph.padding + glyph.offsetY, lineHeight);
		}
		return glyph;
	}

    /**
     * Reserves the cache's list numbers, parses glyph and kerning lines in one pass, then builds
     * the sparse glyph array and attaches each kerning table to its left glyph; the stream is read
     * to its end.
     */
    private void load(final InputStream stream) throws FlaggedException {
        final Map lookupTable = new HashMap(64);
        // The reservation happens before parsing, so a 0 result turns caching off for this font
        // before any string can be cached.
        if (cacheEnabled) {
        	textureBase = glState.genLists(MAX_CACHE_SIZE);
        	if (textureBase == 0) {
        		cacheEnabled = false;
        	}
        }
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            // The first three lines are skipped unread, so glyph and kerning lines must come after
            // them.
            reader.readLine();
            reader.readLine();
            reader.readLine();
            boolean done = false;
            short maxId = 0;
            List codePoints = new ArrayList(255);
			// Reads until readLine returns null; each line is tested independently as a glyph line
			// and as a kerning line by the two prefix checks.
			while (!done) {
		        String line = reader.readLine();
		        if (line == null) {
		            done = true;
		            continue;
		        }
		        if (!line.startsWith(decodeString3(4005, 290856669765855L))
		        		&& line.startsWith(decodeString4(4006, 290856669765855L))) {
		            Placement glyph = parseGlyph(line);
		            if (glyph != null) {
		                // Tracks the largest id so the array built after the loop is just large
		                // enough for direct indexing.
		                maxId = (short) Math.max(maxId, glyph.left);
		                codePoints.add(glyph);
		            }
		        }
		        // Lines that are not kerning lines stop here; the rest are tokenized like glyph
		        // lines, skipping each label token.
		        if (line.startsWith(decodeString5(4007, 290856669765855L))
		        		|| !line.startsWith(decodeString6(4008, 290856669765855L))) {
		            continue;
		        }
		        StringTokenizer st = new StringTokenizer(line, decodeString7(4009, 290856669765855L));
		        st.nextToken();
		        st.nextToken();
		        short first = Short.parseShort(st.nextToken());
		        st.nextToken();
		        int offset = Integer.parseInt(st.nextToken());
		        st.nextToken();
		        int second = Integer.parseInt(st.nextToken());
		        // Kerning pairs are grouped by left character in lookupTable until every line is
		        // read, because the glyph array does not exist yet.
		        List table = (List) lookupTable.get(new Short(first));
		        if (table == null) {
		            table = new ArrayList();
		            lookupTable.put(new Short(first), table);
		        }
		        // Packs the right character into the high byte and the amount into the low byte;
		        // second 86 with offset 3 gives 86 << 8 | 3 = 22019.
		        table.add(new Short((short) (second << 8 | offset)));
		    }

        // Store glyphs in sparse array
        glyphs = new Placement[maxId+1];
        for (Iterator g = codePoints.iterator(); g.hasNext(); ) {
            Placement glyph = (Placement) g.next();
            glyphs[glyph.left] = glyph;
        }

        // Add kerning lookup table to respective glyph
        for (Iterator i = lookupTable.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry rowEntry = (Map.Entry) i.next();
            short leftChar = (Short) rowEntry.getKey();
            List columns = (List) rowEntry.getValue();
            short[] kern = new short[columns.size()];
            int c = 0;
            for (Iterator j = columns.iterator(); j.hasNext(); c++) {
                kern[c] = (Short) j.next();
            }
            // The list order of each table follows the order of the kerning lines in the stream.
            glyphs[leftChar].breakpoints = kern;
        }

        } catch (IOException e) {
			// The I/O failure is logged and replaced by a FlaggedException whose message includes
			// the stream.
			ErrorLog.logException(e);
			throw new FlaggedException(decodeString8(4010, 290856669765855L)+stream);
		}
    }

	/**
	 * Lays out the whole string so positions stay correct, but draws only the glyphs whose
	 * character index lies from start to end inclusive; all of it is issued between one begin and
	 * end pair on the shared context.
	 */
	private void drawChars(final String text, final int start, final int end) {
		// The mode value passed to begin is used as is; end at the bottom of the method closes it.
		glState.begin(7);
		Placement lastGlyph = null;
		int offsetX = 0;
		int offsetY = 0;
		 char[] chars = text.toCharArray();
        for (int c=0; c < chars.length; c++) {
            char currentChar = chars[c];
            
            // A newline returns to the left edge and moves down by one line height, the same step
            // getTextHeight counts.
            if (currentChar == '\n') {
                offsetX = 0;
                offsetY += getLineHeight();
                continue;
            }
            
            if (currentChar >= glyphs.length) {
                continue;
            }

            Placement glyph = glyphs[currentChar];
            if (glyph != null) {
            	if (lastGlyph != null) {
                	offsetX += lastGlyph.lookupValue(currentChar);
                }
                lastGlyph = glyph;
                // Glyphs outside the range still advance offsetX and serve as the kerning
                // neighbour, so a partial draw lands where the full draw would.
                if (c < start || c > end) {
                } else {
                	glyph.moveBy(offsetX, offsetY);
                }
                // Unlike getTextWidth, the last glyph also advances by depth, which does not
                // matter here since nothing follows it.
                offsetX += glyph.depth;
            }
        }
        glState.end();
	}

    /**
     * Binds texture and colour, moves the origin to x, y, draws, and moves it back; the full range
     * of a string is replayed from or recorded into the cache, anything else is drawn directly.
     */
    @Override
    public void drawTextBounded(final float x, final float y, final String text, 
    		final Color2 custColor, final int start, final int end) {
    	texture.bind();
    	custColor.bind();
    	// Translations are relative, so the matching negative translate at the end is needed to
    	// leave the context where it was.
    	glState.translate(x, y, 0F);
        // Only a draw with start 0 and end length - 1 may use the cache; for an empty string end
        // is -1, which matches, so it also takes the cache path.
        if(!cacheEnabled || start != 0 || end != text.length()-  1) {
        	drawChars(text, start, end);
        } else {
        	EntryData textData = (EntryData) glyphCache.get(text);
        	if (textData != null) {
        		// A cache hit replays the list recorded earlier and skips the glyph loop.
        		glState.callList(textData.number);
        	} else {
        		textData = new EntryData(null);
        		textData.label = text;
        		int size = glyphCache.size();
        		// While the cache is below 200 entries, each new string takes the next unused
        		// number, so with textureBase 1000 the third string gets 1002.
        		if (size < MAX_CACHE_SIZE) {
        			textData.number = textureBase + size;
                } else {
                	// Once full, the new string takes over evictIndex and evictEntry's string is
                	// removed first, so that list number is reused by the string recorded next.
                	textData.number = evictIndex;
                	// Uncache oldest used string
                	glyphCache.remove(evictEntry.label);
                }
                glyphCache.put(text, textData);
                // The list is recorded while drawChars runs; the mode value passed here is used as
                // is, and endList closes the recording.
                glState.newList(textData.number, 4865);
                drawChars(text, start, end);
                glState.endList();
            }
        }
    	glState.translate(-x, -y, 0F);
    }
    
    @Override
    public void drawText(final float x, final float y, final String text, final Color2 custColor) {
    	// Passes the whole string as the range, which is exactly the case drawTextBounded may
    	// cache.
    	drawTextBounded(x, y, text, custColor, 0, text.length()-1);
    }
    
    @Override
    public void drawPlainText(final float x, final float y, final String text) {
    	// Uses Color2.DEFAULT, so the cache rules of drawText apply unchanged.
    	drawText(x, y, text, Color2.DEFAULT);
    }
    
    /**
     * Decoded names by slot; a non-null entry means the slot is already decoded and resolveIndex
     * returns at once.
     */
    private static final String[] encodedNames = new String[5];
    /**
     * Each slot holds either encoded text still to be decoded and resolved or the resolved Class,
     * Field or Method that replaces it.
     */
    private static final Object[] resolvedMembers = new Object[5];
    
    /**
     * Slot 1 starts resolved to int.class and with its name already set, so lookups for it skip
     * decoding and Class.forName; the other slots start as encoded strings.
     */
    private static void initResolvedTable() {
    	resolvedMembers[0] = new String("");
    	resolvedMembers[1] = int.class;encodedNames[1] = new String("java/lang/Integer");
    	resolvedMembers[2] = new String("");
    	resolvedMembers[3] = new String("");
    	resolvedMembers[4] = new String("");
    }
    
    // Decodes the table entry selected by the descriptor on first use
    private static int resolveIndex(long descriptor) {
        // The slot number comes from the top bits of the descriptor, shifted down by 46.
        int index = (int) ((descriptor & 0xFFFC000000000000L) >>> 46);
        if (encodedNames[index] != null) return index;
        Object slot = resolvedMembers[index];
        // A slot that already holds a resolved member needs no decoding.
        if (!(slot instanceof String)) return index;
        int key = 0;
        // Bits 42 to 47 select, through the switch, the seed subtracted from each key group below.
        key = (int) ((descriptor & 0x3F0000000000L) >>> 42);
        int offset;
        switch (key) {
            case 0: offset = 9;
                break;
            case 1: offset = 29;
                break;
            case 2: offset = 20;
                break;
            case 3: offset = 21;
                break;
            case 4: offset = 58;
                break;
            case 5: offset = 30;
                break;
            case 6: offset = 55;
                break;
            case 7: offset = 3;
                break;
            case 8: offset = 43;
                break;
            case 9: offset = 60;
                break;
            case 10: offset = 15;
                break;
            case 11: offset = 25;
                break;
            case 12: offset = 36;
                break;
            case 13: offset = 1;
                break;
            case 14: offset = 50;
                break;
            case 15: offset = 37;
                break;
            case 16: offset = 19;
                break;
            case 17: offset = 8;
                break;
            case 18: offset = 32;
                break;
            case 19: offset = 62;
                break;
            case 20: offset = 16;
                break;
            case 21: offset = 18;
                break;
            case 22: offset = 59;
                break;
            case 23: offset = 6;
                break;
            case 24: offset = 22;
                break;
            case 25: offset = 39;
                break;
            case 26: offset = 63;
                break;
            case 27: offset = 14;
                break;
            case 28: offset = 12;
                break;
            case 29: offset = 35;
                break;
            case 30: offset = 45;
                break;
            case 31: offset = 38;
                break;
            case 32: offset = 40;
                break;
            case 33: offset = 34;
                break;
            case 34: offset = 26;
                break;
            case 35: offset = 57;
                break;
            case 36: offset = 13;
                break;
            case 37: offset = 28;
                break;
            case 38: offset = 49;
                break;
            case 39: offset = 42;
                break;
            case 40: offset = 56;
                break;
            case 41: offset = 47;
                break;
            case 42: offset = 23;
                break;
            case 43: offset = 31;
                break;
            case 44: offset = 51;
                break;
            case 45: offset = 10;
                break;
            case 46: offset = 24;
                break;
            case 47: offset = 27;
                break;
            case 48: offset = 33;
                break;
            case 49: offset = 17;
                break;
            case 50: offset = 5;
                break;
            case 51: offset = 4;
                break;
            case 52: offset = 52;
                break;
            case 53: offset = 53;
                break;
            case 54: offset = 48;
                break;
            case 55: offset = 46;
                break;
            case 56: offset = 0;
                break;
            case 57: offset = 44;
                break;
            case 58: offset = 54;
                break;
            case 59: offset = 7;
                break;
            case 60: offset = 11;
                break;
            case 61: offset = 41;
                break;
            case 62: offset = 2;
                break;
            default: offset = 61;
                break;
        }
        int seed = offset;
        int[] keys = new int[6];
        for (int i = 0; i < keys.length; i++) {
            // Splits the low 42 bits into six 7-bit groups, highest first, and subtracts the seed
            // from each; a group below the seed wraps by adding 128, so a group of 5 with seed 9
            // yields 124.
            long mask = (0x7FL << (7 * (5 - i)));
            keys[i] = (int) ((descriptor & mask) >>> (7 * (5 - i))) - seed;
            if (keys[i] < 0) keys[i] += 128;
        }
        char[] chars = ((String) slot).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k = keys[i % keys.length];
            // The keys are applied cyclically by XOR, and decoding stops at the first key that is
            // 0, leaving the remaining characters unchanged.
            if (k == 0) break;
            chars[i] ^= k;
        }
        // Storing the result marks the slot as decoded, so each slot is decoded at most once.
        encodedNames[index] = new String(chars);
        return index;
    }
    
	static {
		// Runs after the two arrays above are created because static initializers run in textual
		// order.
		initResolvedTable();
	}
	
	/**
	 * Loads the decoded class name with Class.forName on first use and keeps the Class in the
	 * slot; any failure becomes a RuntimeException carrying only the original message.
	 */
	private static Class resolveClass(long descriptor) {
        int index = resolveIndex(descriptor);
        Object slot = resolvedMembers[index];
        try {
            if (slot instanceof String) {
                resolvedMembers[index] = (Class) Class.forName(encodedNames[index]);
                return (Class) resolvedMembers[index];
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) slot;
    }
    
    /**
     * The decoded text holds the owner class descriptor, the field name and the type descriptor,
     * separated by character 8; each descriptor is a base-36 number resolved recursively through
     * resolveClass.
     */
    private static Field resolveField(long descriptor) {
        int index = resolveIndex(descriptor);
        Object slot = resolvedMembers[index];
        if (!(slot instanceof String)) return (Field) slot;
        String signature = encodedNames[index];
        Field result = null;
        Class owner = null;
        String name = null;
        Class type = null;
        int c1 = signature.indexOf(8);
        owner = resolveClass(Long.parseLong(signature.substring(0, c1), 36));
        int c2 = signature.indexOf(8, ++c1);
        name = signature.substring(c1, c2);
        type = resolveClass(Long.parseLong(signature.substring(++c2), 36));
        Class currentClass = owner;
        result = null;
        // Searches the class itself, then its interfaces recursively, then repeats with each
        // superclass, stopping after java.lang.Object; a match needs the exact name and the exact
        // type.
        startLoop: while (result == null) {
            result = findDeclaredField(currentClass, name, type);
            if (result != null) break startLoop;
            Class[] interfaces = currentClass.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    result = findField(interfaces[i], name, type);
                    if (result != null) break startLoop;
                }
            }
            if (currentClass.getName().equals("java.lang.Object")) break startLoop;
            currentClass = currentClass.getSuperclass();
            // When getSuperclass returns null the search continues from the class resolved by this
            // fixed descriptor.
            if (currentClass == null) currentClass = resolveClass(257382020422298L);
        }
        // A found Field replaces the encoded text so later calls return it directly; otherwise the
        // exception names the owner, type and field.
        if (result != null) {
            resolvedMembers[index] = result;
        } else {
            StringBuffer err = new StringBuffer();
            err.append("NoSuchFieldException in ");
            err.append(owner.getName());
            err.append(' ');
            err.append(type.getName());
            err.append(' ');
            err.append(name);
            throw new RuntimeException(err.toString());
        }
        return result;
    }
    
    /**
     * The decoded text holds the owner, the method name, then each parameter descriptor and
     * finally the return type descriptor, every token ending with character 8; the resolved Method
     * is cached in the slot like a field.
     */
    private static Method resolveMethod(long descriptor) {
        int index = resolveIndex(descriptor);
        Object slot = resolvedMembers[index];
        if (!(slot instanceof String)) return (Method) slot;
        String signature = encodedNames[index];
        Method result = null;
        Class owner = null;
        String name = null;
        int parameterCount = -1;
        Class[] parameters = null;
        Class returnType = null;
        int c1 = signature.indexOf(8);
        owner = resolveClass(Long.parseLong(signature.substring(0, c1), 36));
        int c2 = signature.indexOf(8, ++c1);
        name = signature.substring(c1, c2);
        int scan = c2;
        // Counts the separators after the name, which equals the number of remaining tokens; for
        // "owner, name, P1, R" with four separators the count is 2, so the method has one
        // parameter.
        do { parameterCount++; } while ((scan = signature.indexOf(8, ++scan)) > -1);
        parameters = new Class[parameterCount-1];
        c1 = c2 + 1; // start of next token
        // Every token is parsed into returnType, and all but the last are also copied into
        // parameters, so after the loop returnType holds the last token.
        for (int i = 0; i < parameterCount; i++) {
            c2 = signature.indexOf(8, c1);
            returnType = resolveClass(Long.parseLong(signature.substring(c1, c2), 36));
            if (i < parameterCount - 1) parameters[i] = returnType;
            c1 = ++c2;
        }
        Class currentClass = owner;
        result = null;
        // First walks the superclass chain matching declared methods only, by name, return type
        // and exact parameter types.
        startLoop: while (result == null) {
            result = findDeclaredMethod(currentClass, name, returnType, parameterCount-1, parameters);
            if (result != null) break startLoop;
            if (currentClass.getName().equals("java.lang.Object")) break startLoop;
            currentClass = currentClass.getSuperclass();
            if (currentClass == null) {
                resolveClass(257382020422298L);
                break startLoop;
            }
        }
        currentClass = owner;
        if (result == null) {
            // If that failed, the interfaces of the owner and of each superclass are searched,
            // each recursively through findMethod.
            startLoop: while (result == null) {
                Class[] interfaces = currentClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        result = findMethod(interfaces[i], name, returnType, parameterCount-1, parameters);
                        if (result != null) break startLoop;
                    }
                }
                if (currentClass.getName().equals("java.lang.Object")) break startLoop;
                currentClass = currentClass.getSuperclass();
                if (currentClass == null) currentClass = resolveClass(257382020422298L);
            }
        }
        if (result != null) {
            resolvedMembers[index] = result;
        } else {
            StringBuffer err = new StringBuffer();
            err.append("NoSuchMethodException in ");
            err.append(owner.getName());
            err.append(' ');
            err.append(returnType.getName());
            err.append(' ');
            err.append(name);
            err.append('(');
            int k = 0;
            while (k < parameterCount-1) {
                err.append(parameters[k].getName());
                if (k + 1 < parameterCount-1) err.append(", ");
                k++;
            }
            err.append(')');
            throw new RuntimeException(err.toString());
        }
        return result;
    }
        
    /**
     * Matches only fields declared directly on clazz, requiring the same name and the identical
     * type.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type) {
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                if (fields[i].getType() == type) {
                    return fields[i];
                }
            }
        }
        return null;
    }
    
    /**
     * Depth-first through superinterfaces; the first match wins.
     */
    private static Field findField(Class clazz, String name, Class type) {
        Field result = findDeclaredField(clazz, name, type);
        if (result != null) return result;
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                result = findField(interfaces[i], name, type);
                if (result != null) return result;
            }
        }
        return null;
    }
    
    /**
     * A method matches only with the same name, identical return type, the same parameter count
     * and identical types in order.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int methodParameterCount, Class[] parameters) {
        Method[] methods = clazz.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name)) {
                if (methods[i].getReturnType() == returnType) {
                    Class[] methodParameters = methods[i].getParameterTypes();
                    if (methodParameters.length == methodParameterCount) {
                        boolean found = true;
                        for (int k = 0; k < methodParameterCount; k++) {
                            if (methodParameters[k] != parameters[k]) {
                                found = false;
                                break;
                            }
                        }
                        if (found) return methods[i]; 
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Checks clazz first, then each superinterface recursively in declaration order.
     */
    private static Method findMethod(Class clazz, String name, Class returnType, int methodParameterCount, Class[] parameters) {
        Method result = findDeclaredMethod(clazz, name, returnType, methodParameterCount, parameters);
        if (result != null) return result;
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                result = findMethod(interfaces[i], name, returnType, methodParameterCount, parameters);
                if (result != null) return result;
            }
        }
        return null;
    }
    
    /**
     * Creates a mutable call site whose first target collects all call arguments into an array and
     * passes them, after the bound lookup, site, name and type, to linkCall.
     */
    private static CallSite bootstrap(MethodHandles.Lookup l, String name, MethodType t) {
        MutableCallSite m = new MutableCallSite(t);
        try {
            // explicitCastArguments makes the collecting handle fit the call site's exact type t.
            m.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
                linkBootstrap().asCollector(Object[].class, t.parameterCount()), 0, l, m, name, t), t));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + t.toString(), e);
        }
        return m;
    }
    
    /**
     * Runs on the first call through a site: resolves the real target, installs it so later calls
     * go to it directly, then completes this call with the same arguments.
     */
    private static Object linkCall(MethodHandles.Lookup l, MutableCallSite m, String name, MethodType t, Object[] args) {
        try {
            // The last argument of every linked call is the long descriptor that selects the
            // member.
            long descriptor = ((Long) args[args.length-1]).longValue();
            MethodHandle target = resolveHandle(l, m, name, t, descriptor);
            m.setTarget(MethodHandles.explicitCastArguments(target, t));
            // The resolved handle still takes the descriptor, ignored, so all collected arguments
            // are spread back into it unchanged.
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    /**
     * The first character of the site name picks the kind of access: 'p', 'O', 'H' and the micro
     * sign give instance getter, instance setter, static getter and static setter of a field; 'K'
     * a virtual call, 's' a static call, any other a special call with the declaring class as
     * caller.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup l, MutableCallSite site, String name, MethodType t, long descriptor) {
        char indyType = name.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        try {
            switch (indyType) {
                case 'p': case 'O': case 'H': case '\u00b5':
                    field = resolveField(descriptor);
                    Class fieldClass = field.getDeclaringClass();
                    String fieldName = field.getName();
                    Class fieldType = field.getType();
                    if (indyType == 'p') {
                        handle = l.findGetter(fieldClass, fieldName, fieldType);
                    } else if (indyType == 'O') {
                        handle = l.findSetter(fieldClass, fieldName, fieldType);
                    } else if (indyType == 'H') {
                        handle = l.findStaticGetter(fieldClass, fieldName, fieldType);
                    } else {
                        handle = l.findStaticSetter(fieldClass, fieldName, fieldType);
                    }
                    break;
                default:
                    method = resolveMethod(descriptor);
                    Class methodClass = method.getDeclaringClass();
                    String methodName = method.getName();
                    MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                    if (indyType == 'K') {
                        handle = l.findVirtual(methodClass, methodName, methodType);
                    } else if (indyType == 's') {
                        handle = l.findStatic(methodClass, methodName, methodType);
                    } else {
                        handle = l.findSpecial(methodClass, methodName, methodType, methodClass);
                    }
            }
            // Adds an ignored trailing long parameter so the handle accepts the descriptor the
            // call site passes last.
            return MethodHandles.dropArguments(handle, t.parameterCount()-1, long.class);
        } catch (Exception e) {
            StringBuilder err = new StringBuilder();
            err.append(e.getClass().getName()).append(" : ");
            err.append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(err.toString());
        }
    }

    /**
     * The unchecked cast lets any Throwable, checked ones included, leave without a throws clause;
     * it never returns, and the return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
	
    /**
     * Each decodeString method owns one cell of CallLinkage.cells: the first call builds a call
     * site of type (int, long) to String through siteBootstrap and keeps it, later calls reuse it,
     * and the site is invoked with mkey and key.
     */
    private final static String decodeString0(int mkey, long key) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match decodeType exactly, which the int and
            // long parameters and the cast to String provide.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mkey, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
    /**
     * Cell 1 holds the handle to the static bootstrap method of this class with bootstrapType; a
     * reflective failure is converted to a LinkageError and kept like any other.
     */
    private final static MethodHandle siteBootstrap() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(MethodHandles.lookup().lookupClass(), "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    private final static MethodType bootstrapType() {
        // Lookup, name and type in, CallSite out: the shape of bootstrap above.
        return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class}); 
    }
    private final static MethodType decodeType() {
        // The type every decode call site must have; CallLinkage.site rejects a site whose target
        // type differs.
        return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class}); 
    }

    /**
     * Same scheme as decodeString0, using cell 2.
     */
    private final static String decodeString1(int mkey, long key) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mkey, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private final static String decodeString2(int mkey, long key) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mkey, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
    /**
     * Cell 4 holds the handle that bootstrap binds as the first target of each mutable call site.
     */
    private final static MethodHandle linkBootstrap() {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, MethodHandles.lookup().findStatic(MethodHandles.lookup().lookupClass(), "", linkType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(4, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    private final static MethodType linkType() {
        // Matches linkCall's parameters, with the call arguments arriving as the trailing Object
        // array.
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class}); 
    }
    
    /**
     * Cells 5 to 10 serve decodeString3 to decodeString8 in the same way as the earlier decode
     * methods.
     */
    private final static String decodeString3(int mkey, long key) {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(5, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mkey, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private final static String decodeString4(int mkey, long key) {
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(6, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mkey, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private final static String decodeString5(int mkey, long key) {
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(7, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mkey, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private final static String decodeString6(int mkey, long key) {
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(8, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mkey, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private final static String decodeString7(int mkey, long key) {
        CallLinkage linked = CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(9, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mkey, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private final static String decodeString8(int mkey, long key) {
        CallLinkage linked = CallLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(10, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mkey, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
    /**
     * Holds either a linked value or the LinkageError from linking it, one per cell, so each link
     * is attempted once and its outcome reused.
     */
    private static final class CallLinkage {
        /**
         * Eleven cells: 0, 2, 3 and 5 to 10 for the decode sites, 1 for siteBootstrap and 4 for
         * linkBootstrap.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;
        CallLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet keeps the first stored result if two threads link at once, and the value
         * actually in the cell is returned.
         */
        static CallLinkage keep(int n, Object value, LinkageError error) { cells.compareAndSet(n, null, new CallLinkage(value, error)); return cells.get(n); }
        /**
         * A stored error is thrown on every read, so a failed link fails the same way each time.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Invokes a bootstrap handle and accepts the result only if it is a CallSite whose target
         * type equals the requested type in arguments[2]; errors pass through and any other
         * Throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!(((CallSite)made).getTarget().type().equals(arguments[2]))) throw new WrongMethodTypeException();
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (!(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) throw new BootstrapMethodError();
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        /**
         * A cause that is already a LinkageError is returned as is; otherwise the checks below run
         * in order, each overriding the default IncompatibleClassChangeError for its matching
         * exception type.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
            // The cause is kept so the original reflective failure stays visible in the stack
            // trace.
            err.initCause((e.getCause() == null) ? e : e.getCause());
            return err;
        }
        /**
         * Rethrows any Throwable unchecked, the same way rethrow does, so the decode methods can
         * pass on whatever the call site threw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T)e; } 
    }
}
