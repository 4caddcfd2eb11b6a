/*
 * An android.util.LruCache capped at ten entries, each counted as size one.
 */
package com.google.android.gms.internal.base;

import android.util.LruCache;

public final class l_2 extends LruCache {
   public l_2() {
      super(10);
   }
}
