/*
 * Bridges a React Native JavaScript layer to WakeWordService. JS calls such as start,
 * startConversation, stop and the conversation controls either write static fields on the service
 * or call its running instance, then launch it as a foreground service on Android O and later. The
 * service reports back through a WakeWordCallback held in a static field, which this module fills
 * so that wake-word hits, transcripts with an optional screenshot, and errors reach JS as
 * WakeWordDetected, WakeWordTranscript and WakeWordError events. Screen capture needs system
 * consent first: requestScreenCapture opens the dialog, and the activity result listener stores
 * the granted code and intent on the service and settles the pending promise. captureNow then asks
 * the running service for a screenshot string.
 */
package uk.prirato.ze.dataapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class WakeWordModule extends ReactContextBaseJavaModule {

    private static final String TAG = "WakeWordModule";
    /**
     * Request code that links the result reaching onActivityResult back to the consent dialog
     * opened by requestScreenCapture.
     */
    private static final int SCREEN_CAPTURE_REQUEST = 1001;

    private final ReactApplicationContext reactContext;
    /**
     * Promise from the latest requestScreenCapture call, held until the activity result arrives
     * and set back to null once it is resolved or rejected, so it is settled at most once.
     */
    private Promise screenCapturePromise;

    public WakeWordModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Instance field initializers run after super() and before this line, so
        // activityEventListener is already set here even though it is declared further down.
        reactContext.addActivityEventListener(activityEventListener);
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript looks the module up in NativeModules by this name, which differs from the
        // class name.
        return "WakeWordService";
    }

    /**
     * Sends a free-text status line to JS as a WakeWordLog event with a single msg key, skipped
     * while no React instance is active.
     */
    private void emitLog(String msg) {
        if (!reactContext.hasActiveReactInstance()) return;
        WritableMap params = Arguments.createMap();
        params.putString("msg", msg);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("WakeWordLog", params);
    }

    @ReactMethod
    public void start(String accessKey, String keywordPath) {
        Log.d(TAG, "start() accessKey=***");
        // The service reads these static fields when it starts, so they are set before the intent
        // below is sent; calling start again overwrites them and the callback.
        WakeWordService.accessKey = accessKey;
        WakeWordService.keywordPath = keywordPath;

        // Each method returns early when no React instance is active, for example during a reload,
        // so events raised by the long-running service are dropped instead of being emitted.
        WakeWordService.callback = new WakeWordService.WakeWordCallback() {
            @Override
            public void onWakeWord() {
                if (!reactContext.hasActiveReactInstance()) return;
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("WakeWordDetected", Arguments.createMap());
            }

            @Override
            public void onTranscript(String text, String screenshot) {
                if (!reactContext.hasActiveReactInstance()) return;
                WritableMap params = Arguments.createMap();
                params.putString("text", text);
                // The screenshot key is left out when there is no capture, so JS sees it as
                // undefined rather than null.
                if (screenshot != null) params.putString("screenshot", screenshot);
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("WakeWordTranscript", params);
            }

            @Override
            public void onError(String error) {
                if (!reactContext.hasActiveReactInstance()) return;
                WritableMap params = Arguments.createMap();
                params.putString("error", error);
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("WakeWordError", params);
            }
        };

        Intent intent = new Intent(reactContext, WakeWordService.class);

        // From Android O (API 26) a background start of this service needs startForegroundService;
        // older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "startForegroundService");
            reactContext.startForegroundService(intent);
        } else {
            reactContext.startService(intent);
        }
    }

    @ReactMethod
    public void requestScreenCapture(Promise promise) {
        Activity activity = getCurrentActivity();
        Log.d(TAG, "requestScreenCapture: activity=" + activity);
        // The consent dialog must be launched from an activity, so without one the call fails at
        // once with NO_ACTIVITY.
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "App is not in foreground");
            return;
        }

        // Only one request is tracked at a time. A second call before the system dialog returns
        // rejects the stored promise before replacing it.
        if (screenCapturePromise != null) screenCapturePromise.reject("REPLACED", "Screen capture requested again");
        screenCapturePromise = promise;
        // Launching happens on the UI thread; the user's answer arrives later through
        // activityEventListener, which settles the stored promise.
        UiThreadUtil.runOnUiThread(() -> {
            MediaProjectionManager mgr = (MediaProjectionManager)
                reactContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Log.d(TAG, "Launching screen capture intent");
            activity.startActivityForResult(mgr.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST);
        });
    }

    @ReactMethod
    public void captureNow(Promise promise) {
        // The capture can block until it times out, so it runs on its own thread
        new Thread(() -> {
            // The promise resolves with the string from captureScreenshotPublic, or rejects with
            // CAPTURE_FAILED and a state summary; with no running service the summary is built
            // here with every part false except pendingToken, which is true only when a stored
            // consent code is non-zero and its intent is non-null.
            WakeWordService svc = WakeWordService.instance;
            boolean hasToken = WakeWordService.pendingResultCode != 0
                && WakeWordService.pendingResultData != null;
            Log.d(TAG, "captureNow: serviceInstance=" + (svc != null));
            // The projection is prepared, labelled with the caller name, before the capture is
            // attempted.
            if (svc != null) svc.ensureProjectionReady("captureNow");
            String b64 = svc != null ? svc.captureScreenshotPublic() : null;
            if (b64 != null) {
                promise.resolve(b64);
            } else {
                String stateSummary = svc != null
                    ? svc.getCaptureStateSummary()
                    : "service=false mediaProjection=false virtualDisplay=false imageReader=false handler=false pendingToken=" + hasToken;
                promise.reject("CAPTURE_FAILED", "No capture session ready or capture timed out (" + stateSummary + ")");
            }
        }, "CaptureNowThread").start();
    }

    @ReactMethod
    public void resume() {
        WakeWordService.resumeListening();
    }

    @ReactMethod
    public void startConversation(boolean withScreenCapture) {
        // With a running service, the capture flag is set on the instance before listening starts
        // so the new conversation sees it.
        WakeWordService svc = WakeWordService.instance;
        if (svc != null) {
            svc.screenCaptureEnabledForConversation = withScreenCapture;
            svc.startConversationListening();
        } else {
            // Without a running service, static flags tell the service to start in
            // conversation-only mode, and a callback with the same three event mappings as start
            // is installed before it is launched.
            Log.d(TAG, "startConversation: service not running, starting in conversation-only mode");
            WakeWordService.conversationOnlyMode = true;
            WakeWordService.screenCaptureOnStart = withScreenCapture;
            WakeWordService.callback = new WakeWordService.WakeWordCallback() {
                @Override public void onWakeWord() {
                    if (!reactContext.hasActiveReactInstance()) return;
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("WakeWordDetected", Arguments.createMap());
                }
                @Override public void onTranscript(String text, String screenshot) {
                    if (!reactContext.hasActiveReactInstance()) return;
                    WritableMap params = Arguments.createMap();
                    params.putString("text", text);
                    if (screenshot != null) params.putString("screenshot", screenshot);
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("WakeWordTranscript", params);
                }
                @Override public void onError(String error) {
                    if (!reactContext.hasActiveReactInstance()) return;
                    WritableMap params = Arguments.createMap();
                    params.putString("error", error);
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("WakeWordError", params);
                }
            };
            Intent intent = new Intent(reactContext, WakeWordService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactContext.startForegroundService(intent);
            } else {
                reactContext.startService(intent);
            }
        }
    }

    @ReactMethod
    public void stopConversation() {
        WakeWordService svc = WakeWordService.instance;
        if (svc != null) {
            // Ends the conversation, then returns the service to wake-word listening; with no
            // running service nothing happens.
            svc.stopConversationListening();
            WakeWordService.resumeListening();
        }
    }

    @ReactMethod
    public void pauseConversation() {
        WakeWordService svc = WakeWordService.instance;
        // Both pause and resume do nothing when the service is not running.
        if (svc != null) svc.pauseConversation();
    }

    @ReactMethod
    public void resumeConversation() {
        WakeWordService svc = WakeWordService.instance;
        if (svc != null) svc.resumeConversation();
    }

    @ReactMethod
    public void stop() {
        // The static callback and projection are cleared before stopService, so a later start or
        // startConversation installs its own.
        WakeWordService.callback = null;
        WakeWordService.mediaProjection = null;
        Intent intent = new Intent(reactContext, WakeWordService.class);
        reactContext.stopService(intent);
    }

    private final ActivityEventListener activityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // All activity results pass through this listener, so any with another request code
            // are ignored.
            if (requestCode != SCREEN_CAPTURE_REQUEST) return;
            Log.d(TAG, "onActivityResult: resultCode=" + resultCode + " hasData=" + (data != null));
            // Only RESULT_OK with a non-null intent counts as granted; the code and intent are
            // kept on static service fields for building the projection later, and the promise
            // resolves with true.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Log.d(TAG, "Screen capture granted — storing pending projection data");
                emitLog("Screen capture granted — starting service with MediaProjection");
                WakeWordService.pendingResultCode = resultCode;
                WakeWordService.pendingResultData = data;
                if (screenCapturePromise != null) {
                    screenCapturePromise.resolve(true);
                    screenCapturePromise = null;
                }
            } else {
                // A denied or cancelled dialog rejects the promise with DENIED and tells JS,
                // through a log event, that wake word carries on without screenshots.
                Log.w(TAG, "Screen capture denied or cancelled (resultCode=" + resultCode + ")");
                emitLog("Screen capture denied — wake word will work without screenshots");
                if (screenCapturePromise != null) {
                    screenCapturePromise.reject("DENIED", "Screen capture permission denied");
                    screenCapturePromise = null;
                }
            }
        }
    };

    /**
     * These two are empty on purpose; the JS NativeEventEmitter calls them on the module when
     * subscribing and unsubscribing.
     */
    @ReactMethod
    public void addListener(String eventName) {}

    @ReactMethod
    public void removeListeners(Integer count) {}
}
