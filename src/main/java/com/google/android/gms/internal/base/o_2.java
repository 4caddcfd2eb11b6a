/*
 * Registers a broadcast receiver and returns what registerReceiver returns, which is the first
 * matching sticky intent or null.
 */
package com.google.android.gms.internal.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import compat.CompatBase;

public abstract class o_2 extends CompatBase {
   public static Intent i(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
      // RECEIVER_EXPORTED is passed only when m_2.a() is true; otherwise the two-argument overload
      // is used without any export flag.
      return m_2.a()
         ? context.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED)
         : context.registerReceiver(broadcastReceiver, intentFilter);
   }
}
