package com.google.android.gms.internal.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import compat.CompatBase;

public abstract class o_2 extends CompatBase {
   /**
    * m_2.a() is evaluated twice; flag 2 is passed only if the second call also returns true, else
    * 0.
    */
   public static Intent i(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
      // flag 2 is Context.RECEIVER_EXPORTED
      return m_2.a()
         ? context.registerReceiver(broadcastReceiver, intentFilter, true != m_2.a() ? 0 : 2)
         : context.registerReceiver(broadcastReceiver, intentFilter);
   }
}
