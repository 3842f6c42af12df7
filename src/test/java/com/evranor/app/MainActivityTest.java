/*
 * Robolectric tests that drive MainActivity through its lifecycle and check what it does on
 * launch: it registers the MangoNative JavaScript interface, asks only for missing notification
 * and activity-recognition permissions, registers a non-exported receiver and removes it on
 * destroy, and pads its content for system bars. They also check that intents from the pedometer
 * notification reach the page as JavaScript calls once 800 ms have passed, and that a claim is not
 * repeated on recreate or on a relaunch from recents. Both helpers reach the page through the
 * shadow of the activity's bridge WebView.
 */
package com.evranor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Raw permission strings; the launch test expects them requested in this order.
     */
    private static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    private static final String ACTIVITY = "android.permission.ACTIVITY_RECOGNITION";

    private static ShadowWebView webView(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView());
    }

    /**
     * Fails with a ClassCastException if the object registered as "MangoNative" is not a
     * MangoNativeBridge.
     */
    private static MangoNativeBridge page(MainActivity activity) {
        return (MangoNativeBridge) webView(activity).getJavascriptInterface("MangoNative");
    }

    @Test
    public void launchRegistersMangoNativeAsksForMissingPermissionsAndPadsForSystemBars() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(page(activity).isNativeAvailable());
        // Robolectric grants nothing by default, so both permissions count as missing and go into
        // one request.
        assertArrayEquals(new String[] {NOTIFICATIONS, ACTIVITY},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Takes the first receiver registered on the application as the activity's.
        assertEquals(Context.RECEIVER_NOT_EXPORTED,
                shadowOf(activity.getApplication()).getRegisteredReceivers().get(0).flags);
        View content = activity.findViewById(android.R.id.content);
        // Insets.of takes left, top, right, bottom, so each side should map straight onto the
        // matching padding.
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(List.of(1, 2, 3, 4), List.of(content.getPaddingLeft(), content.getPaddingTop(),
                content.getPaddingRight(), content.getPaddingBottom()));
    }

    @Test
    public void noRequestWhenAllGrantedAndDestroyUnregistersReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the build, so the activity already sees both permissions when it is
        // created.
        shadowOf(app).grantPermissions(NOTIFICATIONS, ACTIVITY);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
        controller.destroy();
        // An empty list after destroy shows the receiver registered at launch was removed.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void requestNotificationPermissionAsksOnlyForWhatIsStillMissing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Granted only after launch, so the second request must recheck each permission rather
        // than repeat the first request.
        shadowOf(activity.getApplication()).grantPermissions(NOTIFICATIONS);

        page(activity).requestNotificationPermission();
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new String[] {ACTIVITY}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void notificationTapsReachThePageAfter800ms() {
        Intent start = new Intent(MangoPedometerService.ACTION_START).putExtra(MangoPedometerService.EXTRA_STEPS, 10);
        MangoPedometerService service = Robolectric.buildService(MangoPedometerService.class, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();

        // Recovers the Intent stored inside the notification's content PendingIntent, as a tap
        // would deliver it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        // The main looper's clock only moves when the test advances it, so JavaScript that waits
        // 800 ms runs here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals("window.navigateToPedometer && window.navigateToPedometer();",
                webView(controller.get()).getLastEvaluatedJavascript());

        // Inflating the RemoteViews gives a real button whose click fires its PendingIntent and
        // starts an activity.
        View views = notification.contentView.apply(service, new FrameLayout(service));
        views.findViewById(R.id.noti_claim_btn).performClick();
        Intent claim = shadowOf(service.getApplication()).getNextStartedActivity();
        assertEquals("ACTION_CLAIM_REWARD", claim.getAction());
        // Sends the claim to the running activity rather than a new one.
        controller.newIntent(claim);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals("window.handleNativeClaimReward && window.handleNativeClaimReward();",
                webView(controller.get()).getLastEvaluatedJavascript());

        // After a cold start from the claim button, neither a recreated activity nor one relaunched
        // from recents claims again.
        ActivityController<MainActivity> coldClaim = Robolectric.buildActivity(MainActivity.class, claim).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // After recreate, get() returns the new instance, so the later null check is about the
        // rebuilt activity's WebView.
        coldClaim.recreate();
        // The same claim intent, marked as relaunched from recents.
        MainActivity fromRecents = Robolectric.buildActivity(MainActivity.class,
                new Intent(claim).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertNull(webView(coldClaim.get()).getLastEvaluatedJavascript());
        assertNull(webView(fromRecents).getLastEvaluatedJavascript());
    }

    @Test
    public void launcherIntentWithoutActionSendsNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // One second is past the 800 ms delay, so any delayed call would already have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(webView(activity).getLastEvaluatedJavascript());
    }
}
