package com.google.android.gms.internal.base;

import cache.BoundedCache;

/**
 * The cache's single constructor argument is fixed at 10; callers cannot choose it.
 */
public final class l_2 extends BoundedCache {
   public l_2() {
      super(10);
   }
}
