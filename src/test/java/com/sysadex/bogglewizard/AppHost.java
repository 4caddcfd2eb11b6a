/*
 * Drives the app under Robolectric. The constructor registers a WebView package, then builds
 * MainActivity through its lifecycle so the Capacitor bridge exists. post hands a JSON message to
 * the "androidBridge" interface, and reply idles every looper and returns the last script
 * evaluated in the WebView. That script is the only channel a test has for reading the bridge's
 * answer.
 */
package com.sysadex.bogglewizard;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part under Robolectric: starts MainActivity as Android does, posts messages to the
 * bridge as Capacitor's JavaScript does, and reads back what the bridge sends to the page.
 */
final class AppHost {
    /**
     * Kept so tests can pause and resume the activity.
     */
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    AppHost() {
        // A device has a WebView package; the bridge checks its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0";
        // Registers the package so the bridge finds it when it looks up the current WebView.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup runs create, start and resume, so the bridge is built and its page load requested
        // before any message is posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Posts one message to the bridge's "androidBridge" interface and returns the reply. */
    String post(String message) {
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message);
        return reply();
    }

    /** Runs the plugin thread and the main thread, then returns the last script sent to the page. */
    String reply() {
        // Several passes so that work one looper posts to another, such as a plugin thread handing
        // its reply to the main thread, also runs.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
        // May be a script from an earlier call when this round sent nothing new; callers compare
        // the callback id.
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }
}
