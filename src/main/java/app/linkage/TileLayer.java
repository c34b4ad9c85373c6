/*
 * Builds one map layer from an XML element. The constructor fills name, width, height and optional
 * key/value properties, then base64-decodes and gunzips the layer data and turns each 4-byte
 * little-endian tile id into a three-slot cell. setTileId and getTileId edit and read those cells
 * later, and drawLayer draws one screen row per call, batching draws per tile set through the
 * owning TileMap. Every attribute name and message string comes from a decodeTextN method that
 * links and caches a call site on first use, resolving a class member reflectively from a masked
 * descriptor key. The static tables resolved and encodedNames and the 21 slots of
 * CallSiteCache.cells are shared by all these paths, and the static initializer runs initTables
 * before any lookup.
 */
package app.linkage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.GZIPInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TileLayer {
    /**
     * Maps each char code 0–255 to its 6-bit base64 value, or -1 for anything outside the
     * alphabet; filled by the static initializer and read only by decodeBase64.
     */
    private static byte[] base64Lookup;
    /**
     * Owning map, used to find the tile set for an id, fetch tile sets by index, count them, and
     * receive per-row callbacks while drawing.
     */
    private final TileMap map;
    /**
     * Passed unchanged to TileMap.onCellDrawn on flushed rows; this class never assigns it.
     */
    public int offsetY;
    public String name;
    /**
     * Indexed [x][y][slot]: slot 0 is the tile set index or -1 for empty, slot 1 the id minus that
     * set's firstId, slot 2 the raw id with 0 meaning empty.
     */
    public int[][][] cells;
    /**
     * Layer size in tiles, parsed from the element; drawLayer uses width and height as the
     * exclusive upper bounds of x and y.
     */
    public int width;
    public int height;
    /**
     * Stays null when no properties child element exists; when one is present it is created even
     * if it holds no entries, and a repeated key keeps its last value.
     */
    public Properties properties;
    /**
     * Per key slot, either a String still waiting to be unmasked or the Class, Method or Field it
     * resolved to; resolveClass, resolveMethod and resolveField replace the String in place, so
     * later lookups return the cached member.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Unmasked text for each slot of resolved, filled lazily by resolveNameIndex; a non-null entry
     * means the slot needs no further unmasking.
     */
    private static final String[] encodedNames = new String[5];

    /**
     * Throws GameException when the data element's compression or encoding differs from the
     * expected values or the gzip stream fails; a missing data element or a non-numeric size ends
     * in an unchecked exception instead.
     */
    public TileLayer(TileMap tileMap, Element element) throws GameException {
        map = tileMap;
        name = element.getAttribute(decodeText0(528, 291076956158305L));
        width = Integer.parseInt( element.getAttribute(decodeText1(529, 291076956158305L)));
        height = Integer.parseInt(element.getAttribute(decodeText2(530, 291076956158305L)));
        // Allocated width by height with three slots per cell, so x is the first index and y the
        // second throughout the class.
        cells = new int[width][height][3];
        // getElementsByTagName searches all descendants, and only the first match is used.
        Element propertiesElement = ((Element) element.getElementsByTagName(decodeText3(531, 291076956158305L)).item(0));
        NodeList propertyNodes;
        if (propertiesElement != null) {
            propertyNodes = propertiesElement.getElementsByTagName(decodeText4(532, 291076956158305L));
            if (propertyNodes != null) {
                properties = new Properties();
                for (int idx = 0; idx < propertyNodes.getLength(); idx++) {
                    Element propElem = (Element) propertyNodes.item(idx);
                    String key = propElem.getAttribute(decodeText5(533, 291076956158305L));
                    String value = propElem.getAttribute(decodeText6(534, 291076956158305L));
                    properties.setProperty(key, value);
                }
            }
        }
        Element dataElement = (Element) element.getElementsByTagName(decodeText7(535, 291076956158305L)).item(0);
        String compression = dataElement.getAttribute(decodeText8(536, 291076956158305L));
        String encoding = dataElement.getAttribute(decodeText9(537, 291076956158305L));
        // Both values must match exactly; the exception message carries the compression and
        // encoding actually found, between three fixed text pieces.
        if (!compression.equals(decodeText10(538, 291076956158305L)) || !encoding.equals(decodeText11(539, 291076956158305L))) {
            throw new GameException(decodeText13(541, 291076956158305L) + compression + decodeText14(542, 291076956158305L) + encoding + decodeText15(543, 291076956158305L));
        }
        try {
            // The text is trimmed first, and decodeBase64 also skips any character outside the
            // base64 alphabet; the data text must be the element's first child node.
            byte[] rawBytes = decodeBase64(dataElement.getFirstChild().getNodeValue().trim().toCharArray());
            GZIPInputStream gzipInput = new GZIPInputStream(new ByteArrayInputStream(rawBytes));
            // Ids are stored row by row: the outer loop walks y (named col) and the inner loop
            // walks x (named row), matching the cells[x][y] layout.
            for (int col = 0; col < height; col++) {
                for (int row = 0; row < width; row++) {
                    // Four bytes form one little-endian id; for bytes 5, 1, 0, 0 the id is 5 |
                    // 1<<8 = 261.
                    int gid = 0 | gzipInput.read() | (gzipInput.read() << 8) | (gzipInput.read() << 16) | (gzipInput.read() << 24);
                    // Id 0 marks an empty cell, so slot 0 gets -1, which drawLayer never matches
                    // against a tile set index.
                    if (gid == 0) {
                        cells[row][col][0] = -1;
                        cells[row][col][1] = 0;
                        cells[row][col][2] = 0;
                    } else {
                        // Finds the tile set whose range covers gid; slot 1 becomes the index
                        // inside that set, e.g. gid 261 in a set with firstId 257 gives 4.
                        EntityArrow layerInfo = tileMap.findLayerByGid(gid);
                        if (layerInfo != null) {
                            cells[row][col][0] = layerInfo.layer;
                            cells[row][col][1] = gid - layerInfo.firstId;
                        }
                        // When no set is found, slots 0 and 1 keep their zero defaults and only
                        // the raw id is recorded here.
                        cells[row][col][2] = gid;
                    }
                }
            }
        } catch (IOException e) {
            // The IOException is logged before being replaced by a GameException with a fixed
            // message, so its detail survives only in the log.
            ErrorLog.logException(e);
            throw new GameException(decodeText12(540, 291076956158305L));
        }
    }

    /**
     * Returns the raw id from slot 2, 0 for an empty cell; i is x and i2 is y, and out-of-range
     * indices throw ArrayIndexOutOfBoundsException.
     */
    public int getTileId(int i, int i2) {
        return this.cells[i][i2][2];
    }

    static {
        // initTables must fill resolved and encodedNames before anything can reach
        // resolveNameIndex through a decodeText site.
        initTables();
        // Every code starts at -1, so decodeBase64 skips it unless a range below overwrites it.
        base64Lookup = new byte[256];
        for (int index = 0; index < 256; index++) {
            base64Lookup[index] = -1;
        }
        // 'A'–'Z' (65–90) map to 0–25; e.g. 'C' (67) becomes 2.
        for (int index = 65; index <= 90; index++) {
            base64Lookup[index] = (byte) ((index - 65) + 0);
        }
        // 'a'–'z' map to 26–51; e.g. 'a' (97) becomes 26.
        for (int index = 97; index <= 122; index++) {
            base64Lookup[index] = (byte) ((index - 97) + 26);
        }
        // '0'–'9' map to 52–61, and '+' (43) and '/' (47) below take 62 and 63, completing the
        // 64-value alphabet.
        for (int index = 48; index <= 57; index++) {
            base64Lookup[index] = (byte) ((index - 48) + 52);
        }
        base64Lookup[43] = 62;
        base64Lookup[47] = 63;
    }

    /**
     * Applies the constructor's three-slot encoding to cell (i, i2) for id i3: 0 clears the cell,
     * and any other id is split into set index and local index through findLayerByGid.
     */
    public void setTileId(int i, int i2, int i3) {
        if (i3 == 0) {
            this.cells[i][i2][0] = -1;
            this.cells[i][i2][1] = 0;
            this.cells[i][i2][2] = 0;
            return;
        }
        EntityArrow findLayerByGid = this.map.findLayerByGid(i3);
        this.cells[i][i2][0] = findLayerByGid.layer;
        this.cells[i][i2][1] = i3 - findLayerByGid.firstId;
        this.cells[i][i2][2] = i3;
    }

    /**
     * Draws map row tileY + rowIdx for tilesWide columns starting at tileX, one pass per tile set,
     * so each set's tiles sit in a single beginDraw/endDraw batch; cols is the horizontal step and
     * tileSize the vertical step.
     */
    public void drawLayer(int renderX, int renderY, int tileX, int tileY, int tilesWide, int rowIdx, boolean flush, int cols, int tileSize) {
        for (int layerIdx = 0; layerIdx < this.map.getLayerCount(); layerIdx++) {
            EntityArrow activeLayer = null;
            for (int col = 0; col < tilesWide; col++) {
                // Bounds are checked before indexing, so the window may hang off any edge of the
                // layer; only cells whose slot 0 equals the current tile set index are drawn in
                // this pass.
                if (tileX + col >= 0 && tileY + rowIdx >= 0 && tileX + col < this.width && tileY + rowIdx < this.height && this.cells[tileX + col][tileY + rowIdx][0] == layerIdx) {
                    // The batch for a tile set opens lazily at its first matching cell, so sets
                    // with nothing in this row never begin a draw.
                    if (activeLayer == null) {
                        activeLayer = this.map.getLayer(layerIdx);
                        activeLayer.grid.beginDraw();
                    }
                    // Slot 1, the id local to the set, is turned into the source column and row
                    // inside that set's grid.
                    int gridCol = activeLayer.getColumn(this.cells[tileX + col][tileY + rowIdx][1]);
                    int gridRow = activeLayer.getRow(this.cells[tileX + col][tileY + rowIdx][1]);
                    // x advances by cols per column; y moves down by tileSize per row and up by
                    // activeLayer.rows minus tileSize, so with rows 64 and tileSize 32 the tile
                    // starts 32 units higher.
                    activeLayer.grid.drawTile((renderX + (col * cols)), ((renderY + (rowIdx * tileSize)) - (activeLayer.rows - tileSize)), gridCol, gridRow);
                }
            }
            // With flush set, the batch is closed before the map callback, and the callback runs
            // once per tile set pass, not once per row.
            if (flush) {
                if (activeLayer != null) {
                    activeLayer.grid.endDraw();
                    activeLayer = null;
                }
                // Passes the row index within the window, the absolute map row and offsetY; e.g.
                // rowIdx 2 and tileY 10 give 2 and 12.
                this.map.onCellDrawn(rowIdx, rowIdx + tileY, this.offsetY);
            }
            // Without flush the batch closes here; with flush activeLayer was already reset to
            // null, so endDraw is never called twice for one batch.
            if (activeLayer != null) {
                activeLayer.grid.endDraw();
            }
        }
    }

    /**
     * Decodes in two passes: the first counts alphabet characters to size the output exactly, the
     * second packs 6-bit values into a bit buffer and emits a byte whenever at least 8 bits are
     * waiting. Padding '=', whitespace and chars above 255 are ignored.
     */
    private byte[] decodeBase64(char[] encoded) {
        int validCount = encoded.length;
        for (int index = 0; index < encoded.length; index++) {
            if (encoded[index] > 255 || base64Lookup[encoded[index]] < 0) {
                validCount--;
            }
        }
        // Each 4 characters give 3 bytes, a leftover 3 give 2 and a leftover 2 give 1; a single
        // leftover character carries under 8 bits and yields nothing. E.g. 10 valid characters:
        // 2*3 + 1 = 7 bytes.
        int outputLen = (validCount / 4) * 3;
        if (validCount % 4 == 3) {
            outputLen += 2;
        }
        if (validCount % 4 == 2) {
            outputLen++;
        }
        byte[] result = new byte[outputLen];
        // inputBuffer keeps shifting left and its high bits overflow away, but only the low
        // bitCount+8 bits, at most 14, are ever read, so the overflow never reaches the bits used.
        int inputBuffer = 0;
        int outputIdx = 0;
        int bitCount = 0;
        for (int index = 0; index < encoded.length; index++) {
            byte sixBits;
            if (encoded[index] > 255) {
                sixBits = -1;
            } else {
                sixBits = base64Lookup[encoded[index]];
            }
            if (sixBits >= 0) {
                inputBuffer <<= 6;
                bitCount += 6;
                inputBuffer |= sixBits;
                // Trace for 'T','W','E' (19, 22, 4): after 'W' the buffer is 1238 with 12 bits,
                // emitting (1238>>4)&255 = 77 and leaving 4 bits; after 'E' it is 79236 with 10
                // bits, emitting (79236>>2)&255 = 97.
                if (bitCount >= 8) {
                    bitCount -= 8;
                    result[outputIdx++] = (byte) ((inputBuffer >> bitCount) & 255);
                }
            }
        }
        // Checks that the counting pass and the decoding pass agree; a mismatch raises a
        // RuntimeException whose text includes both counts.
        if (outputIdx != result.length) {
            throw new RuntimeException(decodeText16(544, 291076956158305L) + outputIdx + decodeText17(545, 291076956158305L) + result.length + decodeText18(546, 291076956158305L));
        }
        return result;
    }

    // Unmasks the descriptor stored for the key once and caches it in encodedNames.
    private static int resolveNameIndex(long l) {
        // The top 18 bits of the key select the table slot; both tables have 5 entries, so valid
        // keys give 0 to 4.
        int index = (int)(l >>> 46);
        String[] names_ = encodedNames;
        // A decoded entry, including slot 1 filled directly by initTables, returns at once without
        // touching resolved.
        if (names_[index] != null) {
            return index;
        }
        Object obj = resolved[index];
        // Only a String is unmasked; a slot already holding a Class, Method or Field leaves
        // encodedNames as it is.
        if (obj instanceof String) {
            int baseValue = 0;
            // Bits 42 to 47 of the key, a value 0–63, pick one base offset from this table; 63
            // falls to the default.
            switch ((int)(l >>> 42 & 63L)) {
                case 0:
                    baseValue = 37;
                    break;
                case 1:
                    baseValue = 61;
                    break;
                case 2:
                    baseValue = 55;
                    break;
                case 3:
                    baseValue = 22;
                    break;
                case 4:
                    baseValue = 62;
                    break;
                case 5:
                    baseValue = 39;
                    break;
                case 6:
                    baseValue = 56;
                    break;
                case 7:
                    baseValue = 16;
                    break;
                case 8:
                    baseValue = 44;
                    break;
                case 9:
                    baseValue = 63;
                    break;
                case 10:
                    baseValue = 57;
                    break;
                case 11:
                    baseValue = 31;
                    break;
                case 12:
                    baseValue = 1;
                    break;
                case 13:
                    baseValue = 53;
                    break;
                case 14:
                    baseValue = 47;
                    break;
                case 15:
                    baseValue = 2;
                    break;
                case 16:
                    baseValue = 15;
                    break;
                case 17:
                    baseValue = 50;
                    break;
                case 18:
                    baseValue = 12;
                    break;
                case 19:
                    baseValue = 3;
                    break;
                case 20:
                    baseValue = 40;
                    break;
                case 21:
                    baseValue = 60;
                    break;
                case 22:
                    baseValue = 42;
                    break;
                case 23:
                    baseValue = 58;
                    break;
                case 24:
                    baseValue = 51;
                    break;
                case 25:
                    baseValue = 34;
                    break;
                case 26:
                    baseValue = 30;
                    break;
                case 27:
                    baseValue = 19;
                    break;
                case 28:
                    baseValue = 21;
                    break;
                case 29:
                    baseValue = 32;
                    break;
                case 30:
                    baseValue = 14;
                    break;
                case 31:
                    baseValue = 52;
                    break;
                case 32:
                    baseValue = 59;
                    break;
                case 33:
                    baseValue = 11;
                    break;
                case 34:
                    baseValue = 25;
                    break;
                case 35:
                    baseValue = 18;
                    break;
                case 36:
                    baseValue = 7;
                    break;
                case 37:
                    baseValue = 20;
                    break;
                case 38:
                    baseValue = 23;
                    break;
                case 39:
                    baseValue = 9;
                    break;
                case 40:
                    baseValue = 5;
                    break;
                case 41:
                    baseValue = 28;
                    break;
                case 42:
                    baseValue = 26;
                    break;
                case 43:
                    baseValue = 49;
                    break;
                case 44:
                    baseValue = 54;
                    break;
                case 45:
                    baseValue = 45;
                    break;
                case 46:
                    baseValue = 8;
                    break;
                case 47:
                    baseValue = 35;
                    break;
                case 48:
                    baseValue = 33;
                    break;
                case 49:
                    baseValue = 48;
                    break;
                case 50:
                    baseValue = 6;
                    break;
                case 51:
                    baseValue = 17;
                    break;
                case 52:
                    baseValue = 27;
                    break;
                case 53:
                    baseValue = 41;
                    break;
                case 54:
                    baseValue = 46;
                    break;
                case 55:
                    baseValue = 0;
                    break;
                case 56:
                    baseValue = 13;
                    break;
                case 57:
                    baseValue = 4;
                    break;
                case 58:
                    baseValue = 38;
                    break;
                case 59:
                    baseValue = 24;
                    break;
                case 60:
                    baseValue = 29;
                    break;
                case 61:
                    baseValue = 36;
                    break;
                case 62:
                    baseValue = 43;
                    break;
                default:
                    baseValue = 10;
                    break;
            }
            int base = baseValue;
            int[] keys = new int[6];
            // Six 7-bit fields from the low 42 bits, highest first, each minus the base and
            // wrapped into 0–127, give the XOR keys; e.g. a field of 10 with base 37 gives 10 - 37
            // + 128 = 101.
            for (int i = 0; i < 6; i++) {
                int value = (int)(l >>> (7 * (5 - i)) & 127) - base;
                if (value < 0) {
                    value += 128;
                }
                keys[i] = value;
            }
            char[] chars = ((String) obj).toCharArray();
            // Characters are XORed with the keys in rotation, keys[i % 6]; a zero key stops the
            // loop and leaves the rest of the string unchanged.
            for (int i = 0; i < chars.length; i++) {
                int k = keys[i % keys.length];
                if (k != 0) {
                    chars[i] ^= k;
                } else {
                    break;
                }
            }
            // Stored only in encodedNames; resolved keeps its String until a resolve method
            // replaces it with the member.
            names_[index] = new String(chars);
        }
        return index;
    }

    /**
     * Searches only fields declared by clazz itself, requiring the exact name and an identical
     * type; returns null when none matches, leaving inheritance to findField and resolveField.
     */
    private static Field matchField(Class clazz, String name, Class type) {
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is rethrown unchanged without
     * being declared; the RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * Slot 1 is filled in both tables, with int.class in resolved and its text in encodedNames, so
     * it needs no unmasking; the other slots hold Strings, which marks them as not yet resolved.
     */
    private static void initTables() {
        resolved[0] = "";
        resolved[1] = int.class;
        encodedNames[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Uses CallSiteCache slot 0 for the name attribute: the first call links a site through the
     * bootstrapHandle handle and stores it, or stores the LinkageError so every later call
     * rethrows that error. invokeExact needs the exact (int, long)String type, which the String
     * cast and argument types supply.
     */
    private static String decodeText0(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                // If two threads race here, keep installs only the first entry and both return it.
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            // Anything the target throws, checked or not, passes through unchanged via
            // CallSiteCache.pass.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cached in slot 1: looks up a static method of TileLayer with the bootstrapType signature; a
     * reflective failure is converted by CallSiteCache.failure and cached, so get rethrows it on
     * every call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(TileLayer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) callSiteCache.get();
    }

    /**
     * Signature (Lookup, String, MethodType) returning CallSite, the same shape as bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterArray = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterArray);
    }

    /**
     * (int, long) returning String: the type every decodeText site is linked with, and the type
     * CallSiteCache.site checks against the built site's target.
     */
    private static MethodType decodeTextType() {
        Class<?>[] parameterArray = {int.class, long.class};
        return MethodType.methodType(String.class, parameterArray);
    }

    /**
     * Same linking path as decodeText0, in slot 2; supplies the width attribute name.
     */
    private static String decodeText1(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same linking path, in slot 3; supplies the height attribute name.
     */
    private static String decodeText2(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 4; supplies the tag name of the properties container.
     */
    private static String decodeText3(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(4);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 5; supplies the tag name of each property entry.
     */
    private static String decodeText4(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(5);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 6; supplies the attribute that becomes the property key.
     */
    private static String decodeText5(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(6);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 7; supplies the attribute that becomes the property value.
     */
    private static String decodeText6(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(7);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 8; supplies the tag name of the data element.
     */
    private static String decodeText7(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(8);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 9; supplies the compression attribute name.
     */
    private static String decodeText8(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(9);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 10; supplies the encoding attribute name.
     */
    private static String decodeText9(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(10);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 11; supplies the compression value the constructor requires.
     */
    private static String decodeText10(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(11);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 12; supplies the encoding value the constructor requires.
     */
    private static String decodeText11(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(12);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 13; supplies the message for the GameException thrown when reading the gzip stream
     * fails.
     */
    private static String decodeText12(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(13);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slots 14 to 16 here and in the next two methods supply the three fixed pieces around the
     * compression and encoding in the format mismatch message.
     */
    private static String decodeText13(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(14);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeText14(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(15);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeText15(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(16);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(16, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cached in slot 17, between the decodeText slots: looks up a static method of TileLayer with
     * the invokeType signature, which bootstrap uses as the first target of every site it builds.
     */
    private static MethodHandle invokeHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(17);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(17, MethodHandles.lookup().findStatic(TileLayer.class, "", invokeType()), null);
            } catch (ReflectiveOperationException e) {
                callSiteCache = CallSiteCache.keep(17, null, CallSiteCache.failure(e));
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(17, null, error);
            }
        }
        return (MethodHandle) callSiteCache.get();
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, matching
     * bootstrapInvoke's parameters.
     */
    private static MethodType invokeType() {
        Class<?>[] parameterArray = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameterArray);
    }

    /**
     * Slots 18 to 20 here and in the next two methods supply the fixed pieces around the two
     * counts in decodeBase64's length mismatch message.
     */
    private static String decodeText16(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(18);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(18, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeText17(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(19);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(19, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeText18(int i, long j) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(20);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(20, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(i, j);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Unmasks the slot's name, loads it with Class.forName on first use and caches the Class in
     * resolved; any load failure becomes a RuntimeException carrying only the original exception's
     * text.
     */
    private static Class resolveClass(long j) {
        Class cls;
        int nameIndex = resolveNameIndex(j);
        Object obj = resolved[nameIndex];
        try {
            if (obj instanceof String) {
                cls = Class.forName(encodedNames[nameIndex]);
                resolved[nameIndex] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // A slot that already holds a Class, such as the int.class set by initTables, is returned
        // without loading.
        cls = (Class) obj;
        return cls;
    }

    /**
     * Checks only methods declared by clazz: name, return type and each parameter type must be
     * identical under ==, so widening and subtypes never match. The empty-bodied loop stops at the
     * first differing parameter, and reaching paramCount means all of them matched.
     */
    private static Method matchMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] types = method.getParameterTypes();
                if (types.length == paramCount) {
                    int index;
                    for (index = 0; index < paramCount && types[index] == paramTypes[index]; index++) {
                    }
                    if (index == paramCount) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tries clazz's own declared fields, then each directly implemented interface recursively,
     * depth first in declaration order; superclasses are not visited here.
     */
    private static Field findField(Class clazz, String name, Class type) {
        Field field = matchField(clazz, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (Class iface : interfaces) {
                Field result = findField(iface, name, type);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    // The descriptor holds the owner, the name and then every parameter type followed by the return type, each ended by '\b'.
    private static Method resolveMethod(long j) {
        Class returnType;
        int nameIndex = resolveNameIndex(j);
        Object obj = resolved[nameIndex];
        Class clazz = null;
        String name;
        int paramCount;
        Class[] paramTypes;
        Class classOwner;
        if (obj instanceof String) {
            String className = encodedNames[nameIndex];
            // The text before the first '\b' is a base-36 key for the owner class, and the text up
            // to the second '\b' is the method name.
            int index1 = className.indexOf('\b');
            classOwner = resolveClass(Long.parseLong(className.substring(0, index1), 36));
            int index2 = index1 + 1;
            index1 = className.indexOf('\b', index2);
            name = className.substring(index2, index1);
            int index3 = index1;
            // Counts the separators after the name; each remaining token ends with one, so tokens
            // A, B and R give a count of 3, two parameter types and R as the return type.
            paramCount = -1;
            do {
                paramCount++;
                index3++;
            } while ((index3 = className.indexOf('\b', index3)) > -1);
            paramTypes = new Class[paramCount - 1];
            Class lastType = null;
            int index4;
            int index5 = index1 + 1;
            // Each token is itself a base-36 key resolved through resolveClass; all but the last
            // fill paramTypes.
            for (index4 = 0; index4 < paramCount; index4++) {
                index1 = className.indexOf('\b', index5);
                clazz = resolveClass(Long.parseLong(className.substring(index5, index1), 36));
                if (index4 < paramCount - 1) {
                    paramTypes[index4] = clazz;
                } else {
                    lastType = clazz;
                }
                index5 = index1 + 1;
            }
            clazz = classOwner;
            returnType = lastType;
        } else {
            return (Method) obj;
        }
        // First search: declared methods up the superclass chain, stopping at java.lang.Object; a
        // class with no superclass resolves the class for a fixed key, discards the result and
        // stops.
        while (true) {
            Method matched = matchMethod(clazz, name, returnType, paramCount - 1, paramTypes);
            if (matched != null) {
                resolved[nameIndex] = matched;
                return matched;
            }
            if (clazz.getName().equals("java.lang.Object")) {
                break;
            }
            if ((clazz = clazz.getSuperclass()) == null) {
                resolveClass(251653585826557L);
                break;
            }
        }
        // Second search: for the owner and each superclass, all implemented interfaces and their
        // superinterfaces via findMethod; when the chain runs out it continues from the class the
        // fixed key resolves to, and it ends after java.lang.Object.
        clazz = classOwner;
        while (true) {
            Class<?>[] interfaces = clazz.getInterfaces();
            if (interfaces != null) {
                for (Class iface : interfaces) {
                    Method matched = findMethod(iface, name, returnType, paramCount - 1, paramTypes);
                    if (matched != null) {
                        resolved[nameIndex] = matched;
                        return matched;
                    }
                }
            }
            if (clazz.getName().equals("java.lang.Object")) {
                break;
            }
            clazz = clazz.getSuperclass();
            if (clazz == null) {
                clazz = resolveClass(251653585826557L);
            }
        }
        // Neither search matched, so the RuntimeException names the owner, return type, method
        // name and parameter types.
        StringBuilder msgBuilder = new StringBuilder();
        StringBuilder append = msgBuilder.append("NoSuchMethodException in ").append(classOwner.getName()).append(' ');
        append = append.append(returnType.getName()).append(' ');
        append.append(name).append('(');
        for (int i = 0; i < paramTypes.length; i++) {
            msgBuilder.append(paramTypes[i].getName());
            if (i + 1 < paramTypes.length) {
                msgBuilder.append(", ");
            }
        }
        msgBuilder.append(')');
        throw new RuntimeException(msgBuilder.toString());
    }

    /**
     * The method counterpart of findField: own declared methods first, then interfaces
     * recursively, depth first.
     */
    private static Method findMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = matchMethod(clazz, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (Class iface : interfaces) {
                Method result = findMethod(iface, name, returnType, paramCount, paramTypes);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * The descriptor holds an owner key, a name and a type key separated by '\b', with the type
     * key running to the end of the text; both keys are base 36.
     */
    private static Field resolveField(long j) {
        int nameIndex = resolveNameIndex(j);
        Object obj = resolved[nameIndex];
        if (obj instanceof String) {
            String className = encodedNames[nameIndex];
            int index1 = className.indexOf('\b');
            Class classOwner = resolveClass(Long.parseLong(className.substring(0, index1), 36));
            int index2 = index1 + 1;
            index1 = className.indexOf('\b', index2);
            String name = className.substring(index2, index1);
            index1 += 1;
            Class type = resolveClass(Long.parseLong(className.substring(index1), 36));
            Class search = classOwner;
            // Each step checks the class's declared fields, then its interfaces recursively, then
            // moves to the superclass, and the first hit is cached in resolved. A null superclass
            // continues from the class the fixed key resolves to, and the loop ends once
            // java.lang.Object has been checked.
            while (true) {
                Field field = matchField(search, name, type);
                if (field != null) {
                    resolved[nameIndex] = field;
                    return field;
                }
                Class[] interfaces = search.getInterfaces();
                if (interfaces != null) {
                    for (Class iface : interfaces) {
                        Field result = findField(iface, name, type);
                        if (result != null) {
                            resolved[nameIndex] = result;
                            return result;
                        }
                    }
                }
                if (search.getName().equals("java.lang.Object")) {
                    break;
                }
                search = search.getSuperclass();
                if (search == null) {
                    search = resolveClass(251653585826557L);
                }
            }
            StringBuffer sb = new StringBuffer();
            // No field matched anywhere in the search; the message names the owner, field type and
            // field name.
            throw new RuntimeException(sb.append("NoSuchFieldException in ").append(classOwner.getName()).append(' ').append(type.getName()).append(' ').append(name).toString());
        } else {
            return (Field) obj;
        }
    }

    // The first character of the site name selects the member kind: field getter, field setter,
    // static getter, static setter, or a virtual, static or special method.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String siteName, MethodType methodType, long j) {
        char charAt = siteName.charAt(0);
        Class cls = null;
        Field field = null;
        Method method = null;
        String memberName = null;
        try {
            MethodHandle handle;
            // These four codes select a field, and the handle becomes an instance or static getter
            // or setter for the field resolveField finds.
            if (charAt == 195 || charAt == 237 || charAt == 218 || charAt == 112) {
                field = resolveField(j);
                cls = field.getDeclaringClass();
                memberName = field.getName();
                Class<?> type = field.getType();
                if (charAt == 195) {
                    handle = lookup.findGetter(cls, memberName, type);
                } else if (charAt == 237) {
                    handle = lookup.findSetter(cls, memberName, type);
                } else if (charAt == 218) {
                    handle = lookup.findStaticGetter(cls, memberName, type);
                } else {
                    handle = lookup.findStaticSetter(cls, memberName, type);
                }
            } else {
                // Any other code resolves a method: 122 gives findVirtual, 87 gives findStatic,
                // and every remaining code gives findSpecial with the declaring class as caller.
                method = resolveMethod(j);
                cls = method.getDeclaringClass();
                memberName = method.getName();
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (charAt == 122) {
                    handle = lookup.findVirtual(cls, memberName, memberType);
                } else if (charAt == 87) {
                    handle = lookup.findStatic(cls, memberName, memberType);
                } else {
                    handle = lookup.findSpecial(cls, memberName, memberType, cls);
                }
            }
            // The key is the last argument of the site type, so a long is inserted there and
            // ignored; a member handle of type (int)String becomes (int, long)String, matching a
            // decodeText site.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose text names the exception class,
            // the member when known, and the original message.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Runs on a site's first call: the last collected argument is the long key that picks the
     * member. The site is rebound to the member's handle cast to the site type, so later calls go
     * straight to the member, and this first call finishes by spreading the same values into that
     * handle.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String siteName, MethodType methodType, Object[] values) {
        try {
            long key = ((Long)values[values.length - 1]).longValue();
            MethodHandle handle = createHandle(lookup, mutableCallSite, siteName, methodType, key);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            return (Object)handle.asSpreader(Object[].class, values.length).invoke(values);
        } catch (Throwable thrown) {
            // Failures are rethrown unchanged, checked or not, through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds a MutableCallSite of the requested type whose first target is the invokeHandle
     * method, with lookup, site, name and type bound in front and all call arguments gathered into
     * one Object[]; explicitCastArguments adapts its Object result to the site's return type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            MethodHandle insertedHandle = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, siteName, methodType);
            MethodHandle castHandle = MethodHandles.explicitCastArguments(insertedHandle, methodType);
            mutableCallSite.setTarget(castHandle);
            return mutableCallSite;
        } catch (Exception e) {
            // Linking failures carry the site name and type in the RuntimeException message, with
            // the original exception as cause.
            StringBuilder msg = new StringBuilder().append("").append(" : ").append(siteName).append(" : ").append(methodType.toString());
            throw new RuntimeException(msg.toString(), e);
        }
    }

    /**
     * Write-once cache of linking results: each slot holds either a value or the LinkageError met
     * while producing it, so a failed link fails the same way on every later call.
     */
    private static final class CallSiteCache {
        /**
         * Slots 0, 2–16 and 18–20 belong to the decodeText sites, 1 to bootstrapHandle and 17 to
         * invokeHandle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(21);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object obj, LinkageError linkageError) {
            this.value = obj;
            this.error = linkageError;
        }

        /**
         * Rethrows the stored error before returning the value, so a null value paired with an
         * error is never handed out.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        /**
         * The same erased-cast rethrow as sneakyThrow, used by the decodeText methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
        /**
         * Invokes the bootstrap handle with (lookup, name, type) and accepts the result only if it
         * is a CallSite whose target type equals the requested type, arguments[2]. Errors pass
         * through, and every other failure, including these two checks, is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object... arguments) {
            try {
                Object made = methodHandle.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * An existing LinkageError cause is returned as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become the matching Error, and anything
         * else becomes an IncompatibleClassChangeError. The cause is set to the original cause, or
         * to the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Requires a handle taking at least two arguments with a Lookup first, invokes it with the
         * arguments, and passes the result through identity for the class in arguments[2], which
         * casts the result to that class. Errors pass through and other failures become
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle methodHandle, Object... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * compareAndSet installs the new entry only into an empty slot, and the slot is read back,
         * so threads that race on first use all get the entry that won.
         */
        static CallSiteCache keep(int j, Object obj, LinkageError linkageError) {
            cells.compareAndSet(j, null, new CallSiteCache(obj, linkageError));
            return cells.get(j);
        }
    }
}
