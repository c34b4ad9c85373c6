package app.linkage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Named parts of one image, read from a definition file (a class path resource, else a file). Its first line that is neither blank nor a comment
 * ('#') names the image, relative to the definition file's folder; every later one defines a part:
 * <pre>name x y width height [tileWidth tileHeight]</pre>
 * A part with a tile size can also be had as a sprite sheet of such tiles.
 */
public class Atlas {

    private final HashMap<String, Sprite> sprites = new HashMap<String, Sprite>();
    private final HashMap<String, int[]> tileSizes = new HashMap<String, int[]>();

    /** filter: 1 linear, 2 nearest. */
    public Atlas(String ref, int filter) throws FlaggedException {
        String folder = ref.lastIndexOf('/') < 0 ? "" : ref.substring(0, ref.lastIndexOf('/') + 1);
        Sprite sheet = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Sprite.open(ref)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                if (sheet == null) {
                    sheet = new Sprite(folder + line, false, filter);
                    continue;
                }
                StringTokenizer tokens = new StringTokenizer(line);
                String name = tokens.nextToken();
                int x = Integer.parseInt(tokens.nextToken());
                int y = Integer.parseInt(tokens.nextToken());
                int width = Integer.parseInt(tokens.nextToken());
                int height = Integer.parseInt(tokens.nextToken());
                sprites.put(name, sheet.subImage(x, y, width, height));
                if (tokens.hasMoreTokens()) {
                    int tileWidth = Integer.parseInt(tokens.nextToken());
                    int tileHeight = Integer.parseInt(tokens.nextToken());
                    tileSizes.put(name, new int[] { tileWidth, tileHeight });
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new FlaggedException("Failed to read sprite atlas: " + ref, e);
        }
        if (sheet == null) {
            throw new FlaggedException("Sprite atlas names no image: " + ref);
        }
    }

    /** The part called name, or null if there is none. */
    public Sprite getSprite(String name) {
        return sprites.get(name);
    }

    /** The part called name as a sheet of its tiles (one tile if the part has no tile size). */
    public BlockMatrix getBlockMatrix(String name) {
        Sprite part = getSprite(name);
        int[] size = tileSizes.get(name);
        if (size == null) {
            return new BlockMatrix(part, part.getWidth(), part.getHeight());
        }
        return new BlockMatrix(part, size[0], size[1]);
    }
}
