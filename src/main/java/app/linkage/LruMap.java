package app.linkage;

import java.util.LinkedHashMap;
import java.util.Map;

class LruMap extends LinkedHashMap
{
  final BitmapFont cache;

  LruMap(BitmapFont cache, int initialCapacity, float loadFactor, boolean accessOrder)
  {
    super(initialCapacity, loadFactor, accessOrder);
    this.cache = cache;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry entry)
  {
    BitmapFont.setEvictEntry(this.cache, (EntryData)entry.getValue());
    BitmapFont.setEvictIndex(this.cache, BitmapFont.getEvictEntry(this.cache).number);
    return false;
  }
}
