/*
 * Exposes native pedometer controls to the web page, with each JavascriptInterface method running
 * when page JavaScript calls it on MangoNative. Start and update put the step count and unclaimed
 * points into an intent for MangoPedometerService, which shows them in its foreground
 * notification. Stop sends ACTION_STOP so the service tears itself down. The activity serves as
 * the Context for those intents and reruns permission requests.
 */
package com.evranor.app;

import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class MangoNativeBridge {

    private static final String TAG = "MangoNativeBridge";
    private final MainActivity activity;

    public MangoNativeBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public boolean isNativeAvailable() {
        // Returns true whenever the bridge is injected, so page code can call it to test whether
        // the native side exists.
        return true;
    }

    @JavascriptInterface
    public void startPedometer(int steps, int unclaimedPoints) {
        Log.d(TAG, "startPedometer: steps=" + steps + ", unclaimed=" + unclaimedPoints);
        Intent intent = new Intent(activity, MangoPedometerService.class);
        intent.setAction(MangoPedometerService.ACTION_START);
        intent.putExtra(MangoPedometerService.EXTRA_STEPS, steps);
        intent.putExtra(MangoPedometerService.EXTRA_UNCLAIMED, unclaimedPoints);
        // From Android 8 the service is started with startForegroundService, which requires the
        // service to call startForeground soon; onStartCommand does so for every non-stop intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }
    }

    @JavascriptInterface
    public void updatePedometer(int steps, int unclaimedPoints) {
        Log.d(TAG, "updatePedometer: steps=" + steps + ", unclaimed=" + unclaimedPoints);
        Intent intent = new Intent(activity, MangoPedometerService.class);
        intent.setAction(MangoPedometerService.ACTION_UPDATE);
        intent.putExtra(MangoPedometerService.EXTRA_STEPS, steps);
        intent.putExtra(MangoPedometerService.EXTRA_UNCLAIMED, unclaimedPoints);
        // Update uses the same start path as start, so the service is created if it is not already
        // running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }
    }

    @JavascriptInterface
    public void stopPedometer() {
        Log.d(TAG, "stopPedometer");
        Intent intent = new Intent(activity, MangoPedometerService.class);
        intent.setAction(MangoPedometerService.ACTION_STOP);
        // Plain startService is used because for this action the service calls stopSelf rather
        // than startForeground.
        activity.startService(intent);
    }

    @JavascriptInterface
    public void requestNotificationPermission() {
        // JavaScript interface calls arrive on a WebView background thread, so the permission
        // request is posted to the UI thread.
        activity.runOnUiThread(activity::checkAndRequestAppPermissions);
    }
}
