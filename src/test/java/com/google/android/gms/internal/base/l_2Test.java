/*
 * Checks l_2 as a cache keyed by ints: ten puts fill it, reading key 0 marks that key as recently
 * used, and an eleventh put is expected to drop key 1 while keeping 0 and 10.
 */
package com.google.android.gms.internal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class l_2Test {
    @Test
    @SuppressWarnings("unchecked")
    public void keepsTenEntriesAndDropsTheLeastRecentlyUsed() {
        l_2 cache = new l_2();
        for (int i = 0; i < 10; i++) {
            cache.put(i, "v" + i);
        }
        // Reading key 0 leaves key 1 as the oldest untouched entry, so the next put is expected to
        // evict 1 rather than 0.
        cache.get(0);
        cache.put(10, "v10");

        // Size stays at ten after the eleventh put.
        assertEquals(10, cache.size());
        assertNull(cache.get(1));
        assertEquals("v0", cache.get(0));
        assertEquals("v10", cache.get(10));
    }
}
