/*
 * Robolectric tests for MangoPedometerService, driven the way the page drives it. Each call on the
 * MangoNative bridge makes the activity start the service with an intent, and runSentIntent
 * replays that intent through one ServiceController per test. The tests read the steps and claim
 * texts from both the collapsed and expanded notification layouts. They cover a sticky restart, a
 * partial update, stopping, and step sensors whose events update both the notification and the
 * page.
 */
package com.evranor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MangoPedometerServiceTest {

    private MainActivity activity;
    private MangoNativeBridge page;
    /**
     * Null until the first runSentIntent; JUnit makes a new instance for each test, so every test
     * starts a fresh service.
     */
    private ServiceController<MangoPedometerService> controller;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (MangoNativeBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("MangoNative");
    }

    /** Runs the intent that the page's last call sent, as Android would start the service with it. */
    private MangoPedometerService runSentIntent() {
        // Takes the oldest service intent the activity started that has not been read yet.
        Intent intent = shadowOf(activity).getNextStartedService();
        // The first call creates the service and later calls reuse that instance, so values kept
        // in the service carry over between commands.
        controller = controller == null
                ? Robolectric.buildService(MangoPedometerService.class, intent).create()
                : controller.withIntent(intent);
        return controller.startCommand(0, 1).get();
    }

    /**
     * Collapsed texts first, then expanded ones, giving four strings: steps, claim, steps, claim.
     */
    private static List<String> texts(MangoPedometerService service, Notification notification) {
        return List.of(texts(service, notification.contentView), texts(service, notification.bigContentView)).stream()
                .flatMap(List::stream).toList();
    }

    private static List<String> texts(MangoPedometerService service, RemoteViews remoteViews) {
        // Inflates the layout under a throwaway parent so its TextViews can be read.
        View views = remoteViews.apply(service, new FrameLayout(service));
        return List.of(((TextView) views.findViewById(R.id.noti_step_count)).getText().toString(),
                ((TextView) views.findViewById(R.id.noti_claim_btn)).getText().toString());
    }

    private Notification shown(MangoPedometerService service) {
        // Reads the notification NotificationManager holds under NOTIFICATION_ID; the sensor tests
        // check this one instead of the last foreground notification.
        return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(MangoPedometerService.NOTIFICATION_ID);
    }

    /**
     * Sensors added through this manager are the ones the service finds when it starts.
     */
    private static ShadowSensorManager sensors(MainActivity activity) {
        return shadowOf(activity.getSystemService(SensorManager.class));
    }

    @Test
    public void startPedometerShowsStepsAndPointsInTheForeground() {
        // 12345 steps should show with a grouping comma as "12,345", and 3 points as the "(+3P)"
        // suffix.
        page.startPedometer(12345, 3);
        MangoPedometerService service = runSentIntent();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(List.of("12,345 걸음", "Ⓟ 보상 받기 (+3P)", "12,345 걸음", "Ⓟ 보상 받기 (+3P)"), texts(service, notification));
        assertEquals(R.drawable.ic_mango_noti, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel(MangoPedometerService.CHANNEL_ID));
    }

    @Test
    public void zeroPointsShowNoSuffixAndStickyRestartRebuildsFromLastValues() {
        // With 0 points the claim text carries no suffix.
        page.startPedometer(500, 0);
        MangoPedometerService service = runSentIntent();

        // A null intent with START_FLAG_RETRY mimics a restart by the system; the service must
        // rebuild from the 500 steps and 0 points it kept.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 2));
        assertEquals(List.of("500 걸음", "Ⓟ 보상 받기", "500 걸음", "Ⓟ 보상 받기"),
                texts(service, shadowOf(service).getLastForegroundNotification()));
    }

    @Test
    public void updatePedometerShowsNewNumbersAndAMissingExtraKeepsItsValue() {
        page.startPedometer(12345, 3);
        runSentIntent();
        page.updatePedometer(20000, 5);
        MangoPedometerService service = runSentIntent();
        assertEquals(List.of("20,000 걸음", "Ⓟ 보상 받기 (+5P)", "20,000 걸음", "Ⓟ 보상 받기 (+5P)"),
                texts(service, shadowOf(service).getLastForegroundNotification()));

        // Carries no points extra, so the 5 points from the previous update should stay.
        Intent stepsOnly = new Intent(MangoPedometerService.ACTION_UPDATE).putExtra(MangoPedometerService.EXTRA_STEPS, 21000);
        controller.withIntent(stepsOnly).startCommand(0, 3);
        // The same ID means the new notification replaces the old one instead of adding a second.
        assertEquals(MangoPedometerService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(List.of("21,000 걸음", "Ⓟ 보상 받기 (+5P)", "21,000 걸음", "Ⓟ 보상 받기 (+5P)"),
                texts(service, shadowOf(service).getLastForegroundNotification()));
    }

    @Test
    public void stopPedometerLeavesTheForegroundAndStops() {
        page.startPedometer(10, 0);
        runSentIntent();
        page.stopPedometer();
        MangoPedometerService service = runSentIntent();

        // The service must leave the foreground, remove its notification, and stop itself.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stepDetectorIsPreferredAndEachStepReachesNotificationAndPage() {
        // Both sensor types are present; the service should listen to the detector and leave the
        // counter alone.
        Sensor detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sensors(activity).addSensor(detector);
        sensors(activity).addSensor(counter);
        page.startPedometer(199, 0);
        MangoPedometerService service = runSentIntent();
        assertFalse(sensors(activity).hasListener(service, counter));

        // One detector event takes 199 steps to 200, and with 0 points to start, the claim text
        // then shows +1P.
        sensors(activity).sendSensorEventToListeners(SensorEventBuilder.newBuilder(detector, new float[] {1f}).build());
        // Runs the page update the step posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("200 걸음", "Ⓟ 보상 받기 (+1P)", "200 걸음", "Ⓟ 보상 받기 (+1P)"), texts(service, shown(service)));
        assertEquals("window.handleNativeStepUpdate && window.handleNativeStepUpdate(200);",
                shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void stepCounterSetsABaselineThenAddsEachRise() {
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sensors(activity).addSensor(counter);
        page.startPedometer(195, 0);
        MangoPedometerService service = runSentIntent();

        // Cumulative totals: 5000 only sets the baseline, 5012 adds 12 (195 becomes 207), and
        // repeating 5012 adds nothing.
        for (float total : new float[] {5000f, 5012f, 5012f}) {
            sensors(activity).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[] {total}).build());
        }
        assertEquals(List.of("207 걸음", "Ⓟ 보상 받기 (+1P)", "207 걸음", "Ⓟ 보상 받기 (+1P)"), texts(service, shown(service)));
    }
}
