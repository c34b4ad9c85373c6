/*
 * Caches one OrthoRenderer for each text-and-number key in a shared static map, rendering the text
 * into it once on first request. It also keeps a settable active texture name. drawText makes sure
 * the entry exists, then draws its quad at the given point, sized by the inventory's text
 * measurement and line height.
 */
package app.linkage;

import java.util.HashMap;

public class TextCache {
    static HashMap<NameKey, OrthoRenderer> textureCache = new HashMap<>();
    private static String activeTexture = null;

    public static void setActiveTexture(String str) {
        activeTexture = str;
    }

    public static String getActiveTexture() {
        return activeTexture;
    }

    /**
     * Builds and stores an entry only when this key is absent, so repeated calls render the text
     * once.
     */
    public static void ensureCached(String str, int i) {
        NameKey key = new NameKey(str, i);
        if (!textureCache.containsKey(key)) {
            createEntry(key);
        }
    }

    private static void createEntry(NameKey key) {
        OrthoRenderer renderer = new OrthoRenderer();
        renderer.drawString(key.name, key.getNumber());
        textureCache.put(key, renderer);
    }

    public static void drawText(String str, float f, float f2, int i) {
        try {
            NameKey newKey = new NameKey(str, i);
            ensureCached(str, i);
            textureCache.get(newKey).drawQuad(f, f2, PlayerState.getInventory().measureText(str), PlayerState.getInventory().getLineHeight());
        } catch (Exception e) {
            AppController2.logException(e);
        }
    }
}
