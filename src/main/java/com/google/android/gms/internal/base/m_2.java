/*
 * Reports whether the device runs Android 13 or later by comparing the SDK level with TIRAMISU.
 */
package com.google.android.gms.internal.base;

import android.os.Build;

public final class m_2 {
   /**
    * True from Android 13 (TIRAMISU) on, where registerReceiver takes the exported flag.
    */
   public static boolean a() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
   }
}
