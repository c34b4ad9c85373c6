package app.linkage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts the blocks (id and metadata) found around one target block, layer by layer: layer r holds
 * the blocks at distance r.
 */
public class LayerBlockCounter {

    private final Dimensions3 target;
    private final Map<Integer, Map<IntPair, Integer>> layers = new HashMap<>();

    public LayerBlockCounter(Dimensions3 target) {
        this.target = target;
    }
    /** The target block position the layers are counted around. */
    public Dimensions3 getWorld() {
        return target;
    }
    public void clear() {
        layers.clear();
    }
    /** Counts one block of the given id and metadata in the given layer. */
    public static void addBlockFrom(LayerBlockCounter counter, int layer, int blockId, int metadata) {
        counter.layers.computeIfAbsent(layer, k -> new LinkedHashMap<>())
                .merge(new IntPair(blockId, metadata), 1, Integer::sum);
    }
    /**
     * The different blocks counted in the layer, most frequent first (ties keep the order they
     * were first met); an empty list for a layer with none.
     */
    public List<IntPair> blocksInLayer(int layer) {
        Map<IntPair, Integer> counts = layers.get(layer);
        if (counts == null) {
            return new ArrayList<>();
        }
        List<Map.Entry<IntPair, Integer>> entries = new ArrayList<>(counts.entrySet());
        entries.sort(Collections.reverseOrder(new EntryValueComparator(this)));
        List<IntPair> blocks = new ArrayList<>();
        for (Map.Entry<IntPair, Integer> entry : entries) {
            blocks.add(entry.getKey());
        }
        return blocks;
    }
}
