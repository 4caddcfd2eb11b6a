/*
 * Capacitor bridge activity that registers the AppUpdater plugin before super.onCreate builds the
 * bridge, then lets web media play without a user gesture.
 */
package com.sysadex.bogglewizard;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AppUpdaterPlugin.class);
        super.onCreate(savedInstanceState);
        // Allow media playback without a user gesture
        getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
    }
}
