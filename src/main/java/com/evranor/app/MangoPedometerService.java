/*
 * Runs a foreground service that counts steps from a device sensor and shows them, with unclaimed
 * reward points, in a custom ongoing notification. JavaScript seeds both counts through
 * ACTION_START or ACTION_UPDATE intents, and onStartCommand stores them and reposts the foreground
 * notification. Each sensor event advances currentSteps, refreshes the notification through
 * updateNotification and broadcasts STEP_UPDATE, which MainActivity relays to the page.
 * Notification taps reopen MainActivity with ACTION_OPEN_PEDOMETER or ACTION_CLAIM_REWARD. Sensors
 * are registered in onCreate and released in onDestroy.
 */
package com.evranor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.Locale;

public class MangoPedometerService extends Service implements SensorEventListener {

    private static final String TAG = "MangoPedometerService";
    public static final String CHANNEL_ID = "channel_mango_pedometer";
    /**
     * Shared by startForeground and notify, so both replace the same notification rather than
     * posting a second one.
     */
    public static final int NOTIFICATION_ID = 1001;

    public static final String ACTION_START = "com.evranor.app.ACTION_START";
    public static final String ACTION_UPDATE = "com.evranor.app.ACTION_UPDATE";
    public static final String ACTION_STOP = "com.evranor.app.ACTION_STOP";
    /**
     * Extra keys read by onStartCommand; each key is applied only when present.
     */
    public static final String EXTRA_STEPS = "extra_steps";
    public static final String EXTRA_UNCLAIMED = "extra_unclaimed";

    private NotificationManager notificationManager;
    private SensorManager sensorManager;
    private Sensor stepCounterSensor;
    private Sensor stepDetectorSensor;

    /**
     * Running total, overwritten by JavaScript intents and incremented by sensor events.
     */
    private int currentSteps = 0;
    /**
     * Set by JavaScript intents, then overwritten by updateNotification with each sensor-based
     * estimate, so points added per hundred steps accumulate until the next intent.
     */
    private int unclaimedPoints = 0;
    /**
     * Last raw step-counter reading; -1 means none yet, so the first event only sets the baseline
     * and adds no steps.
     */
    private int initialCounterValue = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel must exist before the foreground notification is posted on Android 8 and
        // later; creating it again with the same ID does not add a duplicate.
        createNotificationChannel();
        initSensors();
        Log.d(TAG, "MangoPedometerService onCreate");
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, with badge, lights and vibration off, keeps the frequently updated
            // step notification silent.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "망고 동네걷기 만보기",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("당근마켓 스타일 실시간 걸음 수 상단바 지속 알림");
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void initSensors() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            stepDetectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            stepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

            // Only one sensor is registered. The step detector is preferred because it fires once
            // per step, and the counter is the fallback. With neither sensor, no steps are counted
            // and only values from JavaScript are shown.
            if (stepDetectorSensor != null) {
                sensorManager.registerListener(this, stepDetectorSensor, SensorManager.SENSOR_DELAY_UI);
                Log.d(TAG, "Step detector registered");
            } else if (stepCounterSensor != null) {
                sensorManager.registerListener(this, stepCounterSensor, SensorManager.SENSOR_DELAY_UI);
                Log.d(TAG, "Step counter registered");
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Stop returns before startForeground, so a stop intent never reposts the
            // notification, and START_NOT_STICKY keeps the system from restarting the service.
            if (ACTION_STOP.equals(action)) {
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }

            // The hasExtra checks let an intent change one value and keep the other. A null
            // intent, as on a sticky restart, keeps both.
            if (intent.hasExtra(EXTRA_STEPS)) {
                currentSteps = intent.getIntExtra(EXTRA_STEPS, currentSteps);
            }
            if (intent.hasExtra(EXTRA_UNCLAIMED)) {
                unclaimedPoints = intent.getIntExtra(EXTRA_UNCLAIMED, unclaimedPoints);
            }
        }

        // startForeground runs for every non-stop intent, including ACTION_UPDATE, which both
        // meets the startForegroundService requirement and replaces the notification in place.
        Notification notification = buildNotification(currentSteps, unclaimedPoints);

        // Android 14 이상에서는 FOREGROUND_SERVICE_TYPE_HEALTH 유형으로 시작하고, 실패 시 기본 방식으로 재시도
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android 14 이상
            // If the call typed as a health service throws, the failure is logged and the untyped
            // call is tried; if that also throws, the exception propagates out of onStartCommand.
            try {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
            } catch (Exception e) {
                Log.w(TAG, "startForeground with HEALTH failed, fallback to standard", e);
                startForeground(NOTIFICATION_ID, notification);
            }
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        // 시스템에 의해 종료되면 재시작되도록 요청
        return START_STICKY;
    }

    private Notification buildNotification(int steps, int unclaimed) {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_mango_step);
        RemoteViews remoteViewsExpanded = new RemoteViews(getPackageName(), R.layout.notification_mango_step_expanded);

        // [걸음 수 표시]
        String stepText = String.format(Locale.KOREA, "%,d 걸음", steps);
        // Locale.KOREA groups thousands with commas, so 12345 shows as "12,345 걸음".
        remoteViews.setTextViewText(R.id.noti_step_count, stepText);
        remoteViewsExpanded.setTextViewText(R.id.noti_step_count, stepText);

        // The point suffix appears only for a positive count, so 3 gives "(+3P)", while 0 or a
        // negative count shows the bare label.
        String claimText = unclaimed > 0 ? String.format(Locale.KOREA, "Ⓟ 보상 받기 (+%dP)", unclaimed) : "Ⓟ 보상 받기";
        remoteViews.setTextViewText(R.id.noti_claim_btn, claimText);
        remoteViewsExpanded.setTextViewText(R.id.noti_claim_btn, claimText);

        // [알림 본문 클릭 시 만보기 화면 열기]
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setAction("ACTION_OPEN_PEDOMETER");
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 100 and 101 keep the open and claim PendingIntents distinct.
        // FLAG_UPDATE_CURRENT reuses each one on every rebuild, and SINGLE_TOP with CLEAR_TOP
        // delivers the tap to an existing MainActivity through onNewIntent.
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 100, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.noti_root_layout, openPendingIntent);
        remoteViewsExpanded.setOnClickPendingIntent(R.id.noti_expanded_root, openPendingIntent);

        // [전용 '보상 받기' pill 버튼 클릭]
        Intent claimIntent = new Intent(this, MainActivity.class);
        claimIntent.setAction("ACTION_CLAIM_REWARD");
        claimIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent claimPendingIntent = PendingIntent.getActivity(this, 101, claimIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The claim button carries its own PendingIntent, set in both layouts, while taps
        // elsewhere on the root open the pedometer.
        remoteViews.setOnClickPendingIntent(R.id.noti_claim_btn, claimPendingIntent);
        remoteViewsExpanded.setOnClickPendingIntent(R.id.noti_claim_btn, claimPendingIntent);

        // setOnlyAlertOnce stops the per-step reposts from alerting again, and setOngoing marks
        // the notification as ongoing.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_mango_noti)
                .setCustomContentView(remoteViews)
                .setCustomBigContentView(remoteViewsExpanded)
                .setContentIntent(openPendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
    }

    /**
     * Both values are stored before posting, so a later onStartCommand rebuilds with them. notify
     * with NOTIFICATION_ID replaces the foreground notification.
     */
    public void updateNotification(int steps, int unclaimed) {
        this.currentSteps = steps;
        this.unclaimedPoints = unclaimed;
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, buildNotification(steps, unclaimed));
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
            // The step detector reports 1.0 per detected step; any other value is ignored.
            if (event.values[0] == 1.0f) {
                currentSteps++;
                // This adds one point each time the steps reach a new hundred, so 199 to 200 adds 1
                // to the unclaimed count that JavaScript set earlier.
                int estimatedUnclaimed = unclaimedPoints + currentSteps / 100 - (currentSteps - 1) / 100;
                updateNotification(currentSteps, estimatedUnclaimed);
                broadcastStepUpdate(currentSteps);
            }
        } else if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            // The step counter reports a running total as a float, cast here to int.
            int totalSensorSteps = (int) event.values[0];
            if (initialCounterValue < 0) {
                initialCounterValue = totalSensorSteps;
            }
            // Only the increase since the last reading is added, and the baseline then moves to
            // the new total, so each step counts once. Readings of 5000 and then 5012 add 12.
            int delta = totalSensorSteps - initialCounterValue;
            if (delta > 0) {
                currentSteps += delta;
                initialCounterValue = totalSensorSteps;
                // A batch that crosses several hundreds adds one point per hundred. From 195 to
                // 310 (delta 115) the estimate grows by 310/100 - 195/100 = 3 - 1 = 2.
                int estimatedUnclaimed = unclaimedPoints + currentSteps / 100 - (currentSteps - delta) / 100;
                updateNotification(currentSteps, estimatedUnclaimed);
                broadcastStepUpdate(currentSteps);
            }
        }
    }

    private void broadcastStepUpdate(int steps) {
        // An implicit broadcast for this action; MainActivity's receiver picks it up while it is
        // registered.
        Intent intent = new Intent("com.evranor.app.STEP_UPDATE");
        intent.putExtra("steps", steps);
        sendBroadcast(intent);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sensorManager != null) {
            // Unregisters whichever sensor initSensors registered, so no events arrive after the
            // service is destroyed.
            sensorManager.unregisterListener(this);
        }
        Log.d(TAG, "MangoPedometerService onDestroy");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns no interface.
        return null;
    }
}
