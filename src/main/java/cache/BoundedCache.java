package cache;

import android.util.LruCache;

/**
 * A cache of at most maxSize entries; the least recently used entry is dropped first.
 */
public class BoundedCache<K, V> extends LruCache<K, V> {
   public BoundedCache(int maxSize) {
      super(maxSize);
   }
}
