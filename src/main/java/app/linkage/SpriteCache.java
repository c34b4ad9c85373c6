/*
 * Caches one render entry per component id, size and scale, creating each entry on first use and
 * drawing from the cache afterwards. The public render methods pass their second integer as the
 * size, and unscaled calls use a scale of 1.0. A static layer index, set to 109 at class load,
 * selects the default phase.
 */
package app.linkage;

import java.util.HashMap;

public class SpriteCache {
    /**
     * Shared static map with no synchronization; entries are added but never removed.
     */
    static HashMap<PageKey, CacheEntry> renderCache = new HashMap<PageKey, CacheEntry>();
    private static int layerIndex;

    public static int getLayerIndex() {
        return SpriteCache.layerIndex;
    }

    public static void setLayerIndex(int index) {
        SpriteCache.layerIndex = index;
    }

    public static void ensureDefaultEntry(int componentId, int size) {
        ensureEntry(componentId, size, 1.0f);
    }

    /**
     * A missing entry is built through ensureEntry from the wrapped handle's dimension id and
     * flags. The draw then expects an entry stored under this same key.
     */
    private static void renderCachedSprite(int componentId, int size, float x, float y, int flipFlags, int blendMode, float alpha, float scale) {
        PageKey key = new PageKey(componentId, size, scale);
        if (!renderCache.containsKey(key)) {
            ComponentHandle component = ComponentHandle.fromId(componentId);
            ObjectHandle handle = ObjectHandle.wrap(component);
            handle.setSize(size);
            ensureEntry(handle.getDimensions().getId(), handle.getFlags(), scale);
            renderCache.get(key).draw(x, y, flipFlags, blendMode, alpha);
        } else {
            renderCache.get(key).draw(x, y, flipFlags, blendMode, alpha);
        }
    }

    private static LinkFailure unwrapError(LinkFailure linkFailure) {
        return linkFailure;
    }

    /**
     * Example: the initial layer of 109 gives phase 0; only layer 0 gives 60.
     */
    public static int getDefaultPhase() {
        int layer = SpriteCache.getLayerIndex();
        try {
            if (layer == 0) {
                return 60;
            } else {
                return 0;
            }
        } catch (LinkFailure linkFailure) {
            throw SpriteCache.unwrapError(linkFailure);
        }
    }

    /**
     * The entry is initialized with the ratio taken from the key.
     */
    private static void storeEntry(ObjectHandle objectHandle, PageKey pageKey) {
        CacheEntry entry = new CacheEntry();
        CacheEntry.initialize(entry, objectHandle, pageKey.getRatio());
        renderCache.put(pageKey, entry);
    }

    /**
     * Does nothing when the key is already cached or the component is empty, so repeated calls
     * create at most one entry per key.
     */
    public static void ensureEntry(int roomId, int size, float scale) {
        PageKey pageKey = new PageKey(roomId, size, scale);
        if (renderCache.containsKey(pageKey)) {
            return;
        }
        ComponentHandle component = ComponentHandle.fromId(roomId);
        if (component.isEmpty()) {
            return;
        }
        ObjectHandle objectHandle = ObjectHandle.wrap(component);
        objectHandle.setSize(size);
        SpriteCache.storeEntry(objectHandle, pageKey);
    }

    /**
     * Uses the handle's dimension id as the component and its flags as the size, then draws
     * unscaled.
     */
    public static void renderEntry(ObjectHandle objectHandle, float x, float y, int flags, int blend, float alpha) {
        renderSpriteAlpha(objectHandle.getDimensions().getId(), objectHandle.getFlags(), x, y, flags, blend, alpha);
    }

    public static void renderEntryScaled(ObjectHandle objectHandle, float x, float y, int flags, int blend, float alpha, float scale) {
        renderCachedSprite(objectHandle.getDimensions().getId(), objectHandle.getFlags(), x, y, flags, blend, alpha, scale);
    }

    public static void renderSprite(int roomId, int flags, float x, float y, int blend, int mode) {
        renderSpriteAlpha(roomId, flags, x, y, blend, mode, 1.0f);
    }

    public static void renderSpriteAlpha(int roomId, int flags, float x, float y, int blend, int mode, float alpha) {
        renderCachedSprite(roomId, flags, x, y, blend, mode, alpha, 1.0f);
    }

    static {
        SpriteCache.setLayerIndex(109);
    }
}
