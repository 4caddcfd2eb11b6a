/*
 * Robolectric shadow that replaces ServiceWorkerController.getInstance with an instance the bridge
 * can call. Each call returns a new object whose settings getter returns null and whose client
 * setter ignores its argument. No service worker behaviour is simulated.
 */
package com.sysadex.bogglewizard;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: a device's WebView serves ServiceWorkerController.getInstance(), which throws under
 * Robolectric. Capacitor's bridge sets its client here; no service worker runs under Robolectric.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Callers get null settings.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
