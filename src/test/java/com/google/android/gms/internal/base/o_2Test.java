/*
 * Checks o_2.i against Robolectric's broadcast shadows. A sticky "wizard.PING" intent is sent
 * before registering, so the call should return it with n = 1. A later broadcast with n = 2 should
 * reach the receiver once the main looper runs. The shadow's record of registered receivers should
 * then show this receiver with the RECEIVER_EXPORTED flag.
 */
package com.google.android.gms.internal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class o_2Test {
    @Test
    public void registersAnExportedReceiverThatGetsTheBroadcastAndReturnsTheStickyIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // Sent before registration, so this is the intent the register call returns as sticky.
        app.sendStickyBroadcast(new Intent("wizard.PING").putExtra("n", 1));
        // A one-element array lets the anonymous receiver store the intent, since captured locals
        // must be effectively final.
        Intent[] received = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent;
            }
        };

        Intent sticky = o_2.i(app, receiver, new IntentFilter("wizard.PING"));
        app.sendBroadcast(new Intent("wizard.PING").putExtra("n", 2));
        // Broadcasts are delivered on the main looper, so received[0] stays null until it is
        // idled.
        ShadowLooper.idleMainLooper();

        assertEquals(1, sticky.getIntExtra("n", 0));
        assertEquals(2, received[0].getIntExtra("n", 0));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
            .anyMatch(w -> w.broadcastReceiver == receiver && w.flags == Context.RECEIVER_EXPORTED));
    }
}
