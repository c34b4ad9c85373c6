/*
 * Parses a tile map XML stream into map and tile dimensions, an optional map property set, and
 * three parallel lists: layers (EntityArrow), tilesets (TileLayer) and rows (ComponentConfig).
 * Every constructor funnels into loadFromStream, and all getters and drawing methods read those
 * lists afterwards. Drawing either walks rows tileset by tileset or walks the region diagonal by
 * diagonal in drawRegionWith, depending on a render mode fixed at load time. Attribute and tag
 * names come from decodeString helpers backed by lazily linked call sites cached in CallLinkage.
 * The lower half resolves packed long links into classes, fields, methods and method handles,
 * caching results in two static arrays.
 */
package app.linkage;

import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TileMap {
	/**
	 * Shared by every instance and read only while layers are built, so changing it affects later
	 * loads only; when true, each EntityArrow is built with its edge argument false.
	 */
	private static boolean skipEdges = false;
	private static void setSkipEdges(boolean v2) {
		skipEdges = v2;
	}
	/**
	 * Cell counts of the map; missing or non-numeric attributes become 0 through parseIntOrZero.
	 */
	protected int mapWidth, mapHeight;
	/**
	 * Pixel size of one tile; drawRegionWith steps by these and by their halves, so with 0 every
	 * cell lands on the same spot.
	 */
	protected int tileWidth, tileHeight;
	/**
	 * Holds the directory given to loadFromStream, not the XML file name, and is set before
	 * parsing starts.
	 */
	protected String fileName;
	/**
	 * Stays null when the document has no properties element; getProperty then returns the
	 * default.
	 */
	protected java.util.Properties properties;
	/**
	 * Raw lists whose position matches the index stored on each element during load (layer,
	 * offsetY, extra).
	 */
	protected ArrayList layers = new ArrayList();
	protected ArrayList tilesets = new ArrayList();
	protected ArrayList rows = new ArrayList();
	protected static final int RENDER_PER_TILESET = 1;
	protected static final int RENDER_PER_LAYER = 2;
	/**
	 * Fixed by loadFromStream to one of the two constants above; drawRegion and
	 * drawRegionInTileset draw nothing for any other value.
	 */
	protected int renderMode;
	/**
	 * When false the layer elements are skipped, so layers stays empty, findLayerByGid returns
	 * null and getTileObject returns null.
	 */
	private boolean loadLayers = true;
	
	public TileMap(InputStream is, String directory) throws FlaggedException {
		loadFromStream(is, directory);
	}
	public TileMap(String xmlFileName, String subDirectory) throws FlaggedException {
		loadFromStream(ResourceRegistry.getResourceStream(xmlFileName), subDirectory);
	}
	public TileMap(String xmlLoadLayers, boolean loadLayers) throws FlaggedException {
		// Must be assigned before loadFromStream, which reads it.
		this.loadLayers = loadLayers;
        String xmlFileName = xmlLoadLayers.replace('\\', '/');
		// The directory is the normalized path up to the last occurrence of the decoded separator;
		// if it does not occur, lastIndexOf gives -1 and substring throws before any parsing.
		loadFromStream(ResourceRegistry.getResourceStream(xmlFileName), xmlFileName.substring(0, xmlFileName.lastIndexOf(decodeString(2787, 286851039462486L))));
	}
	public TileMap(InputStream is) throws FlaggedException {
		loadFromStream(is, "");
	}
	public TileMap(String xmlFileName) throws FlaggedException {
		// Always loads layers.
		this(xmlFileName, true);
	}
	public int getMapHeight() {
		return mapHeight;
	}
	/**
	 * Despite the parameter name, the index selects a tileset, not an entry of layers.
	 */
	public int getTileIdInTileset(int column, int row, int layer) {
		return ((TileLayer)tilesets.get(layer)).getTileId(column, row);
	}
	public String getCellName(int tilesetIndex, int i) {
		// Returns null for an out-of-range row or column or a null entry instead of throwing.
		if (tilesetIndex < 0 || tilesetIndex >= rows.size()) return null;
		ComponentConfig row = (ComponentConfig)rows.get(tilesetIndex);
		if (i < 0 || i >= row.entries.size()) return null;
		ElementConfig objectData = (ElementConfig)row.entries.get(i);
		if (objectData == null) return null;
		return ElementConfig.getTag(objectData);
	}
	/**
	 * Linear scan that returns the first layer whose contains accepts the gid, or null. Because
	 * loading sets each layer's last id to the next layer's first id minus one, ranges are
	 * contiguous: first ids 1 and 50 give the first layer the range 1..49.
	 */
	public EntityArrow findLayerByGid(int gid) {
		for (int j = 0; j < layers.size(); j++) {
			EntityArrow l = (EntityArrow)layers.get(j);
			if (l.contains(gid)) {
				return l;
			}
		}
		return null;
	}
	private static boolean disabled;
	/**
	 * Static flag shared by all instances; isEnabled reports its negation.
	 */
	public static void setDisabled(boolean v2) {
		disabled = v2;
	}
	public static boolean isDisabled() {
		return disabled;
	}
	public int getMapWidth() {
		return mapWidth;
	}
	public int getLayerCount() {
		return layers.size();
	}
	public int getTilesetCount() {
		return tilesets.size();
	}
	public int getRowCount() {
		return rows.size();
	}
	/**
	 * Empty in this class; subclasses may override it.
	 */
	protected void onCellDrawn(int x, int y, int i) {
	}
	/**
	 * Same scan as findLayerByGid, passing the index straight to contains.
	 */
	public EntityArrow findLayerByIndex(int index) {
		for (int j = 0; j < layers.size(); j++) {
			EntityArrow l = (EntityArrow)layers.get(j);
			if (l.contains(index)) {
				return l;
			}
		}
		return null;
	}
	private int parseIntOrZero(String s) {
		try {
			// Missing attributes come back from getAttribute as an empty string, which also throws
			// NumberFormatException and yields 0.
			return Integer.parseInt(s);
		}
		catch (java.lang.NumberFormatException nfe) {
			return 0;
		}
	}

	/**
	 * Returns the first tileset with an equal name, or -1.
	 */
	public int findTilesetIndex(String name) {
		for (int i = 0; i < tilesets.size(); i++) {
			if (((TileLayer)tilesets.get(i)).name.equals(name)) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * The getCell accessors share one pattern: -1 (or null for strings) for an out-of-range row or
	 * column, otherwise one field of the entry. Here the gid is the entry's depth, tile index is
	 * weight, animation is width, type is value and source is key.
	 */
	public int getCellGid(int rowIndex, int columnIndex) {
		if (rowIndex < 0 || rowIndex >= rows.size()) return -1;
		ComponentConfig row = (ComponentConfig)rows.get(rowIndex);
		if (columnIndex < 0 || columnIndex >= row.entries.size()) return -1;
		ElementConfig objectData = (ElementConfig)row.entries.get(columnIndex);
		return objectData.depth;
	}
	public int getCellTileIndex(int rowIndex, int columnIndex) {
		if (rowIndex < 0 || rowIndex >= rows.size()) return -1;
		ComponentConfig row = (ComponentConfig)rows.get(rowIndex);
		if (columnIndex < 0 || columnIndex >= row.entries.size()) return -1;
		ElementConfig objectData = (ElementConfig)row.entries.get(columnIndex);
		return objectData.weight;
	}
	public String getCellType(int rowIndex, int columnIndex) {
		if (rowIndex < 0 || rowIndex >= rows.size()) return null;
		ComponentConfig row = (ComponentConfig)rows.get(rowIndex);
		if (columnIndex < 0 || columnIndex >= row.entries.size()) return null;
		ElementConfig objectData = (ElementConfig)row.entries.get(columnIndex);
		return objectData.value;
	}
	public int getCellAnimation(int rowIndex, int columnIndex) {
		if (rowIndex < 0 || rowIndex >= rows.size()) return -1;
		ComponentConfig row = (ComponentConfig)rows.get(rowIndex);
		if (columnIndex < 0 || columnIndex >= row.entries.size()) return -1;
		ElementConfig objectData = (ElementConfig)row.entries.get(columnIndex);
		return objectData.width;
	}
	public int getCellHeight(int rowIndex, int columnIndex) {
		if (rowIndex < 0 || rowIndex >= rows.size()) return -1;
		ComponentConfig row = (ComponentConfig)rows.get(rowIndex);
		if (columnIndex < 0 || columnIndex >= row.entries.size()) return -1;
		ElementConfig objectData = (ElementConfig)row.entries.get(columnIndex);
		return objectData.height;
	}
	public String getCellSource(int rowIndex, int columnIndex) {
		if (rowIndex < 0 || rowIndex >= rows.size()) return null;
		ComponentConfig row = (ComponentConfig)rows.get(rowIndex);
		if (columnIndex < 0 || columnIndex >= row.entries.size()) return null;
		ElementConfig objectData = (ElementConfig)row.entries.get(columnIndex);
		return objectData.key;
	}
	/**
	 * Returns -1 for a bad row; an existing row may have 0 columns.
	 */
	public int getColumnCount(int rowIndex) {
		if (rowIndex < 0 || rowIndex >= rows.size()) return -1;
		ComponentConfig row = (ComponentConfig)rows.get(rowIndex);
		return row.entries.size();
	}

	public String getProperty(String propertyName, String defaultValue) {
		if (properties == null) {
			return defaultValue;
		}
		else {
			// Properties.getProperty falls back to the default for absent keys.
			return properties.getProperty(propertyName, defaultValue);
		}
	}
	public EntityArrow getLayer(int layerIndex) {
		return (EntityArrow)layers.get(layerIndex);
	}
	public String getTilesetProperty(int tilesetIndex, String propertyName, String defaultValue) {
		// An out-of-range index throws from ArrayList.get; only a null tileset or null property
		// set yields the default.
		TileLayer ts = (TileLayer)tilesets.get(tilesetIndex);
		if (ts != null && ts.properties != null) {
			return ts.properties.getProperty(propertyName, defaultValue);
		}
		return defaultValue;
	}
	public String getLayerProperty(int gid, String propertyName, String defaultValue) {
		// Gid 0 short-circuits to the default without searching layers.
		if (gid == 0) {
			return defaultValue;
		}
		// A nonzero gid that no layer contains makes findLayerByGid return null, so this call
		// throws NullPointerException.
		java.util.Properties props = findLayerByGid(gid).getProperties(gid);
		if (props == null) {
			return defaultValue;
		}
		else {
			return props.getProperty(propertyName, defaultValue);
		}
	}
	/**
	 * Falls back to the default for a bad row or column, a null entry, or an entry without
	 * settings.
	 */
	public String getCellProperty(int rowIndex, int columnIndex, String propertyName, String defaultValue) {
		if (rowIndex < 0 || rowIndex >= rows.size()) return defaultValue;
		ComponentConfig row = (ComponentConfig)rows.get(rowIndex);
		if (columnIndex < 0 || columnIndex >= row.entries.size()) return defaultValue;
		ElementConfig objectData = (ElementConfig)row.entries.get(columnIndex);
		if (objectData == null) {
			return defaultValue;
		}
		if (objectData.settings == null) {
			return defaultValue;
		}
		return objectData.settings.getProperty(propertyName, defaultValue);
	}
	private void loadFromStream(InputStream is, String directory) throws FlaggedException {
		// Set first so the entity resolver and the child constructors, which all receive this, can
		// see the directory during parsing.
		fileName = directory;
		try {
			javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			// DTD validation is off; external entities go through LocalEntityResolver bound to
			// this map.
			factory.setValidating(false);
			javax.xml.parsers.DocumentBuilder xmlBuilder = factory.newDocumentBuilder();
			xmlBuilder.setEntityResolver(new LocalEntityResolver(this));
			org.w3c.dom.Document mapDoc = xmlBuilder.parse(is);
			org.w3c.dom.Element mapNode = mapDoc.getDocumentElement();
			// Only an exact match on the root attribute selects per-tileset rendering; any other
			// value, including a missing attribute, selects per-layer rendering.
			if (mapNode.getAttribute(decodeString2(2788, 286851039462486L)).equals(decodeString1(2789, 286851039462486L))) {
				renderMode = RENDER_PER_TILESET;
			}
			else {
				renderMode = RENDER_PER_LAYER;
			}
			mapWidth = parseIntOrZero(mapNode.getAttribute(decodeString3(2790, 286851039462486L)));
			mapHeight = parseIntOrZero(mapNode.getAttribute(decodeString4(2791, 286851039462486L)));
			tileWidth = parseIntOrZero(mapNode.getAttribute(decodeString5(2792, 286851039462486L)));
			tileHeight = parseIntOrZero(mapNode.getAttribute(decodeString6(2793, 286851039462486L)));
			// getElementsByTagName searches all descendants, so the first matching element
			// anywhere under the root supplies the map properties.
			org.w3c.dom.Element propertiesNode = (org.w3c.dom.Element)mapNode.getElementsByTagName(decodeString7(2794, 286851039462486L)).item(0);
			if (propertiesNode != null) {
				org.w3c.dom.NodeList propertyNodes = propertiesNode.getElementsByTagName(decodeString8(2795, 286851039462486L));
				if (propertyNodes != null) {
					properties = new java.util.Properties();
					for (int j = 0; j < propertyNodes.getLength(); j++) {
						org.w3c.dom.Element element = (org.w3c.dom.Element)propertyNodes.item(j);
						String propertyName = element.getAttribute(decodeString9(2796, 286851039462486L));
						String propertyValue = element.getAttribute(decodeString10(2797, 286851039462486L));
						// A repeated name overwrites the earlier value, so the last one wins.
						properties.setProperty(propertyName, propertyValue);
					}
				}
			}
			// Tracks the previously built layer so its last id can be closed off once the next
			// layer's first id is known; the final layer's last id is left to EntityArrow.
			EntityArrow lastLayer = null;
			if (loadLayers) {
				EntityArrow layer = null;
				org.w3c.dom.NodeList layerNodes = mapNode.getElementsByTagName(decodeString11(2798, 286851039462486L));
				for (int j = 0; j < layerNodes.getLength(); j++) {
					org.w3c.dom.Element element = (org.w3c.dom.Element)layerNodes.item(j);
					layer = new EntityArrow(this, element, !skipEdges);
					// Records the element's position so the layer knows its own index in layers.
					layer.layer = j;
					if (lastLayer != null) {
						lastLayer.setLastId(layer.firstId - 1);
					}
					lastLayer = layer;
					layers.add(layer);
				}
			}
			// Tilesets are built whatever loadLayers says; offsetY receives the element's
			// position.
			org.w3c.dom.NodeList tilesetNodes = mapNode.getElementsByTagName(decodeString12(2799, 286851039462486L));
			for (int j = 0; j < tilesetNodes.getLength(); j++) {
				org.w3c.dom.Element element = (org.w3c.dom.Element)tilesetNodes.item(j);
				TileLayer tileset = new TileLayer(this, element);
				tileset.offsetY = j;
				tilesets.add(tileset);
			}
			org.w3c.dom.NodeList objectGroupNodes = mapNode.getElementsByTagName(decodeString13(2800, 286851039462486L));
			for (int j = 0; j < objectGroupNodes.getLength(); j++) {
				org.w3c.dom.Element element = (org.w3c.dom.Element)objectGroupNodes.item(j);
				// Each group becomes one row; extra holds its position, matching its index in
				// rows.
				ComponentConfig og = new ComponentConfig(this, element);
				og.extra = j;
				rows.add(og);
			}
		}
		catch (Exception exception) {
			// Every failure, from parsing or from a child constructor, is logged and rethrown
			// wrapped, so a constructor never returns a half-loaded map.
			ErrorLog.logException(exception);
			throw new FlaggedException(decodeString14(2801, 286851039462486L), exception);
		}
	}
	protected void drawRegionWith(int xScreen, int yScreen, int cellX, int cellY, int rgnWidth, int rgnHeight, TileLayer mlayer, boolean paused) {
		// Local list shadows the field: all tilesets normally, or only mlayer when one is given.
		ArrayList layers = tilesets;
		if (mlayer != null) {
			layers = new ArrayList();
			layers.add(mlayer);
		}
		// Loop stops once this many cells are drawn; a zero width or height gives 0 and the first
		// pass draws nothing.
		int totalCellCount = rgnWidth * rgnHeight;
			int cellCount = 0;
			boolean isRendered = false;
			int currentX = xScreen, currentY = yScreen;
			int curCellRow = 0;
			// Trace for a 2 by 2 region: pass one draws (0,0); the column advances and the start
			// shifts half a tile left and down; pass two draws (0,1) and (1,0); the row then
			// advances with a half-tile shift right and down; pass three draws (1,1), bringing the
			// count to 4.
			int curCellCol = 0;
			// walks the region diagonal by diagonal
			while (!isRendered) {
				int cellRow = curCellRow;
				int cellCol = curCellCol;
				int savedX = currentX;
				int rowCellCount = 0;
				int rowDistance;
				// rowDistance is the last offset on the current diagonal, capped by the shorter
				// side and shrinking once the walk passes the far corner.
				if (rgnHeight > rgnWidth) {
					rowDistance = curCellCol < rgnWidth - 1 ? curCellCol : rgnWidth - cellRow < rgnHeight ? rgnWidth - cellRow - 1 : rgnWidth - 1;
				}
				else {
					rowDistance = curCellCol < rgnHeight - 1 ? curCellCol : rgnWidth - cellRow < rgnHeight ? rgnWidth - cellRow - 1 : rgnHeight - 1;
				}
				// Each step moves one row down and one column left in cell space and one full tile
				// right on screen, drawing one cell of every selected tileset.
				for (int c = 0; c <= rowDistance; c++) {
					for (int j = 0; j < layers.size(); j++) {
						TileLayer tileset = (TileLayer)layers.get(j);
						tileset.drawLayer(savedX, currentY, cellRow, cellCol, 1, 0, paused, tileWidth, tileHeight);
					}
					savedX += tileWidth;
					cellCount++;
					cellRow++;
					cellCol--;
				}
				// The start column advances until it reaches rgnHeight - 1, after which the start
				// row advances instead; both moves go half a tile down, first shifting left and
				// then right.
				if (curCellCol < rgnHeight - 1) {
					curCellCol++;
					currentX -= tileWidth / 2;
					currentY += tileHeight / 2;
				}
				else {
					curCellRow++;
					currentX += tileWidth / 2;
					currentY += tileHeight / 2;
				}
				if (cellCount >= totalCellCount) {
					isRendered = true;
				}
			}
	}
	public void drawRegionInTileset(int xScreen, int yScreen, int xCell, int yCell, int cellCount, int rowCount, int layerIndex, boolean paused) {
		// Per-tileset mode draws rowCount rows of this tileset only; per-layer mode sends it to
		// drawRegionWith as the single tileset.
		TileLayer mlayer = (TileLayer)tilesets.get(layerIndex);
		switch (renderMode) {
			case RENDER_PER_TILESET:
				for (int row = 0; row < rowCount; row++) {
					mlayer.drawLayer(xScreen, yScreen, xCell, yCell, cellCount, row, paused, tileWidth, tileHeight);
				}
				break;
			case RENDER_PER_LAYER: drawRegionWith(xScreen, yScreen, xCell, yCell, cellCount, rowCount, mlayer, paused); break;
		}
	}
	public void drawRegion(int xScreen, int yScreen, int xCell, int yCell, int cellCount, int rowCount, boolean paused) {
		switch (renderMode) {
			case RENDER_PER_TILESET:
				// Rows form the outer loop, so each row of every tileset is drawn before the next
				// row of any tileset.
				for (int row = 0; row < rowCount; row++) {
					for (int j = 0; j < tilesets.size(); j++) {
						((TileLayer)tilesets.get(j)).drawLayer(xScreen, yScreen, xCell, yCell, cellCount, row, paused, tileWidth, tileHeight);
					}
				}
				break;
			case RENDER_PER_LAYER: drawRegionWith(xScreen, yScreen, xCell, yCell, cellCount, rowCount, null, paused); break;
		}
	}
	public void drawRegion(int xScreen, int yScreen, int xCell, int yCell, int cellCount, int rowCount) {
		// Convenience overload that always draws unpaused.
		drawRegion(xScreen, yScreen, xCell, yCell, cellCount, rowCount, false);
	}
	public void drawMap(int xScreen, int yScreen) {
		// Draws the whole map starting at cell (0,0).
		drawRegion(xScreen, yScreen, 0, 0, mapWidth, mapHeight);
	}
	public void drawLayer(int xScreen, int yScreen, int layerIndex) {
		// layerIndex selects a tileset, as in drawRegionInTileset.
		drawRegionInTileset(xScreen, yScreen, 0, 0, getMapWidth(), getMapHeight(), layerIndex, false);
	}
	public int getTileHeight() {
		return tileHeight;
	}
	public int getTileWidth() {
		return tileWidth;
	}
	public String getFileName() {
		return fileName;
	}

	public static boolean isEnabled() {
		// Returns true exactly when the disabled flag is false.
		boolean disabled = isDisabled();
		try {
			if (!disabled) {
				return true;
			}
			return false;
		}
		catch (NumberFormatException e) {
			throw passThrough(e);
		}
	}

	private static NumberFormatException passThrough(NumberFormatException e) {
		return e;
	}

	public void setTile(int column, int row, int layerIndex, int i) {
		// Delegates to the tileset; an out-of-range index throws from ArrayList.get.
		TileLayer layer = (TileLayer)tilesets.get(layerIndex);
		layer.setTileId(column, row, i);
	}

	public Sprite getTileObject(int column, int row, int layerIndex) {
		TileLayer layer = (TileLayer)tilesets.get(layerIndex);
		// Slot 0 of a cell is an index into layers and slot 1 an id inside that layer; an index
		// outside the list, such as a negative one, gives null.
		int layerRefIndex = layer.cells[column][row][0];
		if (layerRefIndex >= 0 && layerRefIndex < layers.size()) {
			EntityArrow refLayer = (EntityArrow)layers.get(layerRefIndex);
			// The referenced layer turns the id into a column and row of its grid, and subBlock
			// returns the sprite at that position.
			int renderColumn = refLayer.getColumn(layer.cells[column][row][1]);
			int renderRow = refLayer.getRow(layer.cells[column][row][1]);
			return refLayer.grid.subBlock(renderColumn, renderRow);
		}
		return null;
	}

	/**
	 * Parallel arrays: resolvedCache holds either a String payload awaiting decoding or the
	 * resolved Class, Field or Method, and symbolTable holds the decoded text, null until
	 * decodeIndex fills it.
	 */
	private static final Object[] resolvedCache = new Object[5];
	private static final String[] symbolTable = new String[5];
	static {
		// Runs before any resolver call; slot 1 is pre-resolved to int.class with its symbol set,
		// so decodeIndex and resolveClass return it directly.
		initSymbols();
		if (isDisabled()) {
			setDisabled(true);
		}
	}
	private static void initSymbols() {
		int i = 0;
		// The other four slots start as String payloads, so their first lookup goes through
		// decoding.
		resolvedCache[i++] = "";
		resolvedCache[i] = Integer.TYPE;
		symbolTable[i++] = "java/lang/Integer";
		resolvedCache[i++] = "";
		resolvedCache[i++] = "";
		resolvedCache[i++] = "";
	}

	// decodes the symbol packed into the link value and returns its table slot
	private static int decodeIndex(long link) {
		// The top bits pick the slot, which must fall in 0..4 or the array access throws; a slot
		// already decoded or already resolved returns at once.
		int slot = (int)(link >>> 46);
		if (symbolTable[slot] != null) return slot;
		Object payload = resolvedCache[slot];
		if (!(payload instanceof String)) return slot;
		int seed = 0;
		// Six bits above bit 42 pick a seed from a fixed permutation table.
		switch ((int)(link >>> 42 & 63L)) {
			case 0: seed = 7; break;
			case 1: seed = 48; break;
			case 2: seed = 18; break;
			case 3: seed = 22; break;
			case 4: seed = 29; break;
			case 5: seed = 23; break;
			case 6: seed = 46; break;
			case 7: seed = 31; break;
			case 8: seed = 19; break;
			case 9: seed = 5; break;
			case 10: seed = 54; break;
			case 11: seed = 32; break;
			case 12: seed = 44; break;
			case 13: seed = 28; break;
			case 14: seed = 52; break;
			case 15: seed = 62; break;
			case 16: seed = 15; break;
			case 17: seed = 45; break;
			case 18: seed = 63; break;
			case 19: seed = 3; break;
			case 20: seed = 11; break;
			case 21: seed = 14; break;
			case 22: seed = 57; break;
			case 23: seed = 12; break;
			case 24: seed = 50; break;
			case 25: seed = 17; break;
			case 26: seed = 39; break;
			case 27: seed = 2; break;
			case 28: seed = 53; break;
			case 29: seed = 13; break;
			case 30: seed = 42; break;
			case 31: seed = 37; break;
			case 32: seed = 41; break;
			case 33: seed = 24; break;
			case 34: seed = 55; break;
			case 35: seed = 25; break;
			case 36: seed = 16; break;
			case 37: seed = 9; break;
			case 38: seed = 59; break;
			case 39: seed = 51; break;
			case 40: seed = 8; break;
			case 41: seed = 27; break;
			case 42: seed = 49; break;
			case 43: seed = 33; break;
			case 44: seed = 20; break;
			case 45: seed = 1; break;
			case 46: seed = 6; break;
			case 47: seed = 43; break;
			case 48: seed = 26; break;
			case 49: seed = 4; break;
			case 50: seed = 10; break;
			case 51: seed = 0; break;
			case 52: seed = 30; break;
			case 53: seed = 56; break;
			case 54: seed = 38; break;
			case 55: seed = 58; break;
			case 56: seed = 47; break;
			case 57: seed = 35; break;
			case 58: seed = 34; break;
			case 59: seed = 40; break;
			case 60: seed = 60; break;
			case 61: seed = 21; break;
			case 62: seed = 61; break;
			default: seed = 36; break;
		}
		int key = seed;
		int[] key2 = new int[6];
		for (int i = 0; i < 6; ++i) {
			// The low 42 bits hold six 7-bit groups, first group highest; each minus the seed,
			// wrapped into 0..127, gives one key value. For example a group of 5 with seed 9 gives
			// 5 - 9 + 128 = 124.
			int value = (int)(link >>> 7 * (5 - i) & 127L) - key;
			if (value < 0) {
				value += 128;
			}
			key2[i] = value;
		}
		char[] chars = ((String)payload).toCharArray();
		// Characters are XORed with the key values in turn; a zero key value stops the loop,
		// leaving the rest of the text unchanged.
		for (int i = 0; i < chars.length; ++i) {
			int value = key2[i % key2.length];
			if (value == 0) {
				break;
			}
			chars[i] ^= value;
		}
		symbolTable[slot] = new String(chars);
		return slot;
	}

	private static Class resolveClass(long link) {
		// Once a Class is cached the String check fails and the cached value is returned without
		// another Class.forName.
		int slot = decodeIndex(link);
		Object cached = resolvedCache[slot];
		Class type;
		try {
			if (cached instanceof String) {
				type = Class.forName(symbolTable[slot]);
				resolvedCache[slot] = type;
				return type;
			}
		}
		catch (Exception e) {
			// Lookup failures surface as RuntimeException carrying only the original exception's
			// text.
			throw new RuntimeException(e.toString());
		}
		type = (Class)cached;
		return type;
	}

	// descriptor layout: owner, name and type separated by char 8
	private static Field resolveField(long link) {
		// The descriptor's owner and type parts are base-36 link values fed back into
		// resolveClass; for example "1z" parses to 71.
		int slot = decodeIndex(link);
		Object cached = resolvedCache[slot];
		if (cached instanceof String) {
			String descriptor = symbolTable[slot];
			int start = descriptor.indexOf(8);
			Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
			start++;
			int end = descriptor.indexOf(8, start);
			String name = descriptor.substring(start, end);
			end++;
			Class type = resolveClass(Long.parseLong(descriptor.substring(end), 36));
			// Searches the class, then its interfaces depth-first, then moves to the superclass,
			// caching the first field whose name and exact type match.
			Class current = owner;
			while (true) {
				Field field = findDeclaredField(current, name, type);
				if (field != null) {
					resolvedCache[slot] = field;
					return field;
				}
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Field inherited = findFieldInInterfaces(interfaces[i], name, type);
						if (inherited != null) {
							resolvedCache[slot] = inherited;
							return inherited;
						}
					}
				}
				// Reaching Object without a match ends the search with a RuntimeException naming
				// owner, type and field.
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
							.append(' ').append(name);
					throw new RuntimeException(buffer.toString());
				}
				current = current.getSuperclass();
				// Interfaces and primitives have no superclass, so the walk continues from a class
				// resolved from a fixed link.
				if (current == null) {
					current = resolveClass(280165471463819L);
				}
			}
		}
		return (Field)cached;
	}

	private static Field findDeclaredField(Class owner, String name, Class type) {
		// Matches on the exact name and the exact field type; the first such declared field wins.
		for (Field field : owner.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}

	private static Field findFieldInInterfaces(Class owner, String name, Class type) {
		// Checks the interface itself and then its super-interfaces recursively, returning the
		// first match.
		Field field = findDeclaredField(owner, name, type);
		if (field != null) {
			return field;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Field inherited = findFieldInInterfaces(interfaces[i], name, type);
				if (inherited != null) {
					return inherited;
				}
			}
		}
		return null;
	}

	// descriptor layout: owner, name, parameter types and return type separated by char 8
	private static Method resolveMethod(long link) {
		// Descriptor parts after the name are type links, each followed by a separator; the last
		// is the return type and the others are parameters.
		int slot = decodeIndex(link);
		Object cached = resolvedCache[slot];
		if (cached instanceof String) {
			String descriptor = symbolTable[slot];
			int start = descriptor.indexOf(8);
			Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
			start++;
			int end = descriptor.indexOf(8, start);
			String name = descriptor.substring(start, end);
			// Counts the separators after the one ending the name. With one parameter the
			// descriptor has four separators, count is 2 and paramCount is 1.
			int count = -1;
			int pos = end;
			do {
				count++;
				pos++;
			} while ((pos = descriptor.indexOf(8, pos)) > -1);
			int paramCount = count - 1;
			Class[] paramTypes = new Class[paramCount];
			Class returnType = null;
			int from = end + 1;
			for (int k = 0; k < count; k++) {
				int to = descriptor.indexOf(8, from);
				// Each link is resolved in order; the variable ends up holding the last one, the
				// return type.
				returnType = resolveClass(Long.parseLong(descriptor.substring(from, to), 36));
				if (k < paramCount) {
					paramTypes[k] = returnType;
				}
				from = to + 1;
			}
			Class current = owner;
			// First pass walks the superclass chain through declared methods only, stopping at
			// Object or at a missing superclass.
			while (true) {
				Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
				if (method != null) {
					resolvedCache[slot] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				if ((current = current.getSuperclass()) == null) {
					resolveClass(280165471463819L);
					break;
				}
			}
			// Second pass checks the interfaces of each class in the chain, continuing from a
			// fixed fallback class when getSuperclass returns null.
			Class searched = owner;
			while (true) {
				Class[] interfaces;
				if ((interfaces = searched.getInterfaces()) != null) {
					for (int k = 0; k < interfaces.length; k++) {
						Method method = findMethodInInterfaces(interfaces[k], name, returnType, paramCount, paramTypes);
						if (method != null) {
							resolvedCache[slot] = method;
							return method;
						}
					}
				}
				if (searched.getName().equals("java.lang.Object")) {
					break;
				}
				if ((searched = searched.getSuperclass()) == null) {
					searched = resolveClass(280165471463819L);
				}
			}
			// Neither pass matched, so the error lists owner, return type, name and parameter
			// types.
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
					.append(name).append('(');
			int k = 0;
			while (k < paramCount) {
				buffer.append(paramTypes[k].getName());
				if (++k < paramCount) {
					buffer.append(", ");
				}
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method)cached;
	}

	private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
		for (Method method : owner.getDeclaredMethods()) {
			// A match needs the same name, the same return type and identical parameter types in
			// order.
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == paramCount) {
					int i = 0;
					while (true) {
						if (i >= paramCount) {
							return method;
						}
						if (parameterTypes[i] != paramTypes[i]) {
							break;
						}
						i++;
					}
				}
			}
		}
		return null;
	}

	private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
		// Same recursive interface walk as findFieldInInterfaces, using findDeclaredMethod.
		Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
		if (method != null) {
			return method;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Method inherited = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
				if (inherited != null) {
					return inherited;
				}
			}
		}
		return null;
	}

	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		// The initial target is the invokeHandle method with lookup, site, name and type prebound
		// and all call arguments collected into one Object[], so the first call runs the linking
		// method.
		MutableCallSite site = new MutableCallSite(type);
		try {
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
					.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
			return site;
		}
		catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
					.append(type.toString()).toString(), e);
		}
	}

	// the first character of the name selects the kind of member handle
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long link) {
		// Field kinds are four characters: instance getter, instance setter, static getter and any
		// other static setter character; every other leading character resolves a method.
		char kind = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			if (kind != 'v' && kind != 'r' && kind != '\u00d6' && kind != 'W') {
				method = resolveMethod(link);
				Class owner = method.getDeclaringClass();
				String memberName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// One character asks for a virtual handle, another for a static one, and any other
				// method kind gets a special handle bound to the owner.
				if (kind == '\u00cb') {
					handle = lookup.findVirtual(owner, memberName, methodType);
				}
				else if (kind == '\u00a5') {
					handle = lookup.findStatic(owner, memberName, methodType);
				}
				else {
					handle = lookup.findSpecial(owner, memberName, methodType, owner);
				}
			}
			else {
				field = resolveField(link);
				Class owner = field.getDeclaringClass();
				String memberName = field.getName();
				Class fieldType = field.getType();
				if (kind == 'v') {
					handle = lookup.findGetter(owner, memberName, fieldType);
				}
				else if (kind == 'r') {
					handle = lookup.findSetter(owner, memberName, fieldType);
				}
				else if (kind == '\u00d6') {
					handle = lookup.findStaticGetter(owner, memberName, fieldType);
				}
				else {
					handle = lookup.findStaticSetter(owner, memberName, fieldType);
				}
			}
			// The call site passes the link as a trailing long; dropping that parameter lets the
			// member handle accept and ignore it.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		}
		catch (Exception e) {
			StringBuilder builder = new StringBuilder();
			builder.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
		try {
			// The link is always the last argument, boxed as a Long by the collector.
			MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)args[args.length - 1]).longValue());
			// Retargets the site so later calls go straight to the member without resolving again.
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// The current call is completed with the handle just built, spreading the collected
			// arguments.
			return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
		}
		catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Rethrows any throwable, checked ones included, unwrapped.
		throw (T)thrown;
	}

	private static String decodeStringValue(int cell, int key, long seed) {
		// Each decode helper owns one cell; the first call links a call site through the bootstrap
		// handle and caches it, or caches the LinkageError so every later call rethrows it.
		CallLinkage linkage = CallLinkage.cells.get(cell);
		if (linkage == null) {
			try {
				Object site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
				linkage = CallLinkage.keep(cell, site, null);
			} catch (LinkageError error) {
				linkage = CallLinkage.keep(cell, null, error);
			}
		}
		try {
			// Invoked exactly as (int, long) returning String, the type decodeStringType builds
			// and CallLinkage.site checks.
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(key, seed);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}
	private static MethodHandle bootstrapHandle() {
		// Cell 1 is kept for the bootstrap handle and cell 2 for the invoke handle; the decode
		// helpers use cell 0 and cells 3 to 16.
		CallLinkage linkage = CallLinkage.cells.get(1);
		if (linkage == null) {
			try {
				Object handle = MethodHandles.lookup().findStatic(TileMap.class, "", bootstrapType());
				linkage = CallLinkage.keep(1, handle, null);
			} catch (ReflectiveOperationException error) {
				// Reflective failures are turned into the matching LinkageError so CallLinkage.get
				// can throw them.
				linkage = CallLinkage.keep(1, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				linkage = CallLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle)linkage.get();
	}
	private static MethodType bootstrapType() {
		// Matches the parameter and return types of bootstrap.
		Class<?>[] types = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, types);
	}
	private static MethodType decodeStringType() {
		Class<?>[] types = new Class<?>[] { int.class, long.class };
		return MethodType.methodType(String.class, types);
	}
	private static MethodHandle invokeHandle() {
		CallLinkage linkage = CallLinkage.cells.get(2);
		if (linkage == null) {
			try {
				Object handle = MethodHandles.lookup().findStatic(TileMap.class, "", invokeType());
				linkage = CallLinkage.keep(2, handle, null);
			} catch (ReflectiveOperationException error) {
				linkage = CallLinkage.keep(2, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				linkage = CallLinkage.keep(2, null, error);
			}
		}
		return (MethodHandle)linkage.get();
	}
	private static MethodType invokeType() {
		// Matches the parameter and return types of linkAndInvoke.
		Class<?>[] types = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, types);
	}

	private static String decodeString2(int key, long link) {
		// Each decodeStringN helper uses cell N + 2, and decodeString uses cell 0, so the
		// seventeen cells never overlap.
		String result = decodeStringValue(4, key, link);
		return result;
	}
	private static String decodeString1(int key, long link) {
		String result = decodeStringValue(3, key, link);
		return result;
	}
	private static String decodeString3(int key, long link) {
		String result = decodeStringValue(5, key, link);
		return result;
	}
	private static String decodeString9(int key, long link) {
		String result = decodeStringValue(11, key, link);
		return result;
	}
	private static String decodeString5(int key, long link) {
		String result = decodeStringValue(7, key, link);
		return result;
	}
	private static String decodeString7(int key, long link) {
		String result = decodeStringValue(9, key, link);
		return result;
	}
	private static String decodeString4(int key, long link) {
		String result = decodeStringValue(6, key, link);
		return result;
	}
	private static String decodeString(int key, long link) {
		String result = decodeStringValue(0, key, link);
		return result;
	}
	private static String decodeString11(int key, long link) {
		String result = decodeStringValue(13, key, link);
		return result;
	}
	private static String decodeString10(int key, long link) {
		String result = decodeStringValue(12, key, link);
		return result;
	}
	private static String decodeString6(int key, long link) {
		String result = decodeStringValue(8, key, link);
		return result;
	}
	private static String decodeString14(int key, long link) {
		String result = decodeStringValue(16, key, link);
		return result;
	}
	private static String decodeString13(int key, long link) {
		String result = decodeStringValue(15, key, link);
		return result;
	}
	private static String decodeString12(int key, long link) {
		String result = decodeStringValue(14, key, link);
		return result;
	}
	private static String decodeString8(int key, long link) {
		String result = decodeStringValue(10, key, link);
		return result;
	}

	private static final class CallLinkage {
		/**
		 * Seventeen slots, one per cell index from 0 to 16; an entry holds either a value or a
		 * LinkageError.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(17);
		final Object value;
		final LinkageError error;
		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static CallLinkage keep(int key, Object value, LinkageError error) {
			// compareAndSet keeps only the first entry stored for a cell, and reading back returns
			// that stored entry, so racing threads end up sharing one result.
			cells.compareAndSet(key, null, new CallLinkage(value, error));
			return cells.get(key);
		}
		Object get() {
			// A cached failure is rethrown on every call instead of retrying the link.
			if (error != null) throw error;
			return value;
		}
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				// args are the lookup, a name and the expected type; the result must be a CallSite
				// whose target type equals args[2], otherwise linking fails.
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite)result).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
				return result;
			} catch (Error error) {
				// Errors pass through unchanged; anything else is wrapped in BootstrapMethodError.
				throw error;
			} catch (Throwable err) {
				throw new BootstrapMethodError(err);
			}
		}
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				// Requires a bootstrap that takes at least two parameters with a Lookup first; the
				// result is passed through an identity handle of the class in args[2], which
				// checks its type.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable err) {
				throw new BootstrapMethodError(err);
			}
		}
		static LinkageError failure(ReflectiveOperationException ex) {
			// A LinkageError cause is returned as is; otherwise the default
			// IncompatibleClassChangeError is replaced by the error matching the exception type,
			// with the original cause attached.
			if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
			LinkageError converted = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) converted = new IllegalAccessError(ex.getMessage());
			if (ex instanceof NoSuchMethodException) converted = new NoSuchMethodError(ex.getMessage());
			if (ex instanceof NoSuchFieldException) converted = new NoSuchFieldError(ex.getMessage());
			converted.initCause(ex.getCause() == null ? ex : ex.getCause());
			return converted;
		}
		static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
			// Same unchecked rethrow as the outer rethrow helper.
			throw(T)ex;
		}
	}
}
