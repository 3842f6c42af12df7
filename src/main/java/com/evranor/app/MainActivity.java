/*
 * Hosts the Capacitor web app and connects it to the native pedometer. onCreate pads the content
 * view by the system bar insets and exposes a MangoNativeBridge to page JavaScript as MangoNative.
 * It then requests notification and activity-recognition permissions and registers a receiver for
 * step broadcasts. Step counts broadcast by MangoPedometerService reach the page through
 * evaluateJavascript calls to window.handleNativeStepUpdate. Notification taps arrive as intents
 * whose action is mapped, after a delay, to window.handleNativeClaimReward or
 * window.navigateToPedometer.
 */
package com.evranor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "MainActivity";
    /**
     * Passed to requestPermissions; onRequestPermissionsResult logs only results carrying this
     * code.
     */
    private static final int PERMISSION_REQ_CODE = 1002;

    /**
     * Created and registered in onCreate and unregistered in onDestroy; it stays null until
     * registerStepBroadcastReceiver runs.
     */
    private BroadcastReceiver stepReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // [엣지-투-엣지 Insets 지원] 상태바 및 네비게이션 바와 콘텐츠가 겹치지 않도록 처리
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (view, windowInsets) -> {
            // Each system bar inset becomes the matching padding, so a 24 px status bar gives 24
            // px of top padding.
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // 모바일 상태바, 네비게이션 바 영역만큼 기본 컨테이너 뷰 패딩 확보
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            // Returning CONSUMED stops child views from applying the same insets again, which
            // would double the padding.
            return WindowInsetsCompat.CONSUMED;
        });

        // MangoNative JS Bridge 등록
        setupNativeBridge();
        
        // 권한 체크 및 자동 요청
        checkAndRequestAppPermissions();
        
        // 브로드캐스트 리시버 등록 (JS 데이터 통신)
        registerStepBroadcastReceiver();
        
        // 알림 바 클릭 Intent 처리 (재생성이나 최근 앱에서 다시 열 때는 이미 처리됨)
        if (savedInstanceState == null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            // A fresh launch with a notification action is dispatched here; taps while the
            // activity already exists go through onNewIntent instead.
            handleIntent(getIntent());
        }
    }

    private void setupNativeBridge() {
        // If either the bridge or its WebView is missing, no interface is added and the page sees
        // no MangoNative object.
        if (getBridge() != null && getBridge().getWebView() != null) {
            WebView webView = getBridge().getWebView();
            // "MangoNative" is the global name page JavaScript calls, so renaming it breaks every
            // JS caller.
            webView.addJavascriptInterface(new MangoNativeBridge(this), "MangoNative");
            Log.d(TAG, "MangoNative bridge registered to WebView");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // BridgeActivity.load() passes getIntent() here from onCreate, which handles that intent
        // itself only once.
        if (intent == getIntent()) return;
        // Stored first so later getIntent calls return this intent, then dispatched like a launch
        // intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Intents without an action are ignored; actions other than the two below are logged and
        // then do nothing.
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        Log.d(TAG, "handleIntent action: " + action);

        // The 800 ms delay gives the page a chance to load and define its handlers. Each script
        // checks that its function exists before calling it, so a missing handler is skipped
        // silently.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The WebView is looked up again when the delayed task runs, because it may be gone by
            // then.
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView == null) return;

            if ("ACTION_CLAIM_REWARD".equals(action)) {
                webView.evaluateJavascript(
                    "window.handleNativeClaimReward && window.handleNativeClaimReward();", null);
            } else if ("ACTION_OPEN_PEDOMETER".equals(action)) {
                webView.evaluateJavascript(
                    "window.navigateToPedometer && window.navigateToPedometer();", null);
            }
        }, 800);
    }

    /**
     * 필수 권한을 체크하고 아직 허용되지 않은 권한을 요청
     */
    public void checkAndRequestAppPermissions() {
        // Only permissions not yet granted are collected, each only on the API level that
        // introduced it. On Android 9 and below the list stays empty and nothing is requested.
        List<String> permissionsToRequest = new ArrayList<>();

        // 1. 알림 권한 (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add("android.permission.POST_NOTIFICATIONS");
            }
        }
        
        // 2. 만보기(걸음수) 권한 (Android 10+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (checkSelfPermission("android.permission.ACTIVITY_RECOGNITION") != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add("android.permission.ACTIVITY_RECOGNITION");
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            // One request covers both permissions; the result arrives in
            // onRequestPermissionsResult with PERMISSION_REQ_CODE.
            requestPermissions(permissionsToRequest.toArray(new String[0]), PERMISSION_REQ_CODE);
        }
    }

    /**
     * 만보기 서비스에서 전송되는 걸음수 업데이트를 JS WebView로 브리지
     */
    private void registerStepBroadcastReceiver() {
        stepReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.evranor.app.STEP_UPDATE".equals(intent.getAction())) {
                    // A broadcast without the extra yields 0 steps.
                    int steps = intent.getIntExtra("steps", 0);
                    // The count is spliced into the script as an integer literal, so 1234 becomes
                    // handleNativeStepUpdate(1234).
                    runOnUiThread(() -> {
                        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                        if (webView != null) {
                            webView.evaluateJavascript(
                                "window.handleNativeStepUpdate && window.handleNativeStepUpdate(" + steps + ");", null);
                        }
                    });
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.evranor.app.STEP_UPDATE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a receiver must declare whether it is exported.
            // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out, while broadcasts sent from
            // this app still arrive.
            registerReceiver(stepReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stepReceiver, filter);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 권한 부여 여부에 관계없이 계속 진행
        if (requestCode == PERMISSION_REQ_CODE) {
            // Results are only logged; a denied permission does not block startup.
            Log.d(TAG, "Permissions result received");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (stepReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered; the exception is
            // swallowed so onDestroy completes.
            try {
                unregisterReceiver(stepReceiver);
            } catch (Exception ignored) {}
        }
    }
}
