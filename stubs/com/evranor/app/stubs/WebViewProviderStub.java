// Stand-in for the device's WebView provider, which Robolectric, the app's host here, does not have.
// Named in robolectric.properties, so every Robolectric run of the app uses it. Not the app's code.
package com.evranor.app.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public final class WebViewProviderStub {

    private WebViewProviderStub() {}

    /** An installed WebView of a recent version, as Capacitor's Bridge checks it. */
    @Implements(WebView.class)
    public static class InstalledWebView extends ShadowWebView {
        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.webview";
            info.versionName = "130.0.6723.0";
            return info;
        }
    }

    /** A service worker controller; with no service workers, the client is never called. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Returns null here, unlike Android, where this gives a settings object.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return CONTROLLER;
        }
    }
}
