/*
 * Starts the app through AppHost and checks the resulting bridge: AppUpdater is registered, the
 * WebView loaded the bridge's app URL, and media may play without a user gesture.
 */
package com.sysadex.bogglewizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startBuildsTheBridgeWithAppUpdaterAndMediaWithoutGesture() {
        Bridge bridge = new AppHost().activity.getBridge();
        assertNotNull(bridge.getPlugin("AppUpdater"));
        // The last URL the WebView loaded is the bridge's own app URL.
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertFalse(bridge.getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
    }
}
