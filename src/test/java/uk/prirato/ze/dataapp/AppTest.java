package uk.prirato.ze.dataapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.os.*;
import android.speech.SpeechRecognizer;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.react.*;
import com.facebook.react.bridge.*;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Each job through WakeWordModule as React Native reaches it; Example shares the harness. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /** React Native's native maps can't load here. */
    @Implements(Arguments.class)
    public static class NativeMaps {
        @Implementation
        public static WritableMap createMap() {
            return new JavaOnlyMap();
        }
    }

    /** The microphone hears a loud noise or silence. */
    static volatile boolean loud;
    final Application app = RuntimeEnvironment.getApplication();
    /** What reaches JS: events and settled promises. */
    final List<String> js = new CopyOnWriteArrayList<>();
    final ReactApplicationContext context = new ReactApplicationContext(app) {
        @Override
        public boolean hasActiveReactInstance() {
            return true;
        }

        @Override
        public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
            return type.cast((DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> js.add(name + " " + data));
        }
    };
    final Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
        (proxy, method, args) -> js.add(method.getName() + " " + Arrays.toString(args)) ? null : null);
    final WakeWordModule module;
    ServiceController<WakeWordService> service;

    public AppTest() throws ReflectiveOperationException {
        loud = false;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, loud ? Short.MAX_VALUE : 0);
                LockSupport.parkNanos(2_000_000);
                return size;
            }
        });
        // As React Native does: the module from the app's package list.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        module = ((List<?>) getPackages.invoke(((ReactApplication) app).getReactNativeHost())).stream().filter(p -> p instanceof WakeWordPackage)
            .map(p -> (WakeWordModule) ((WakeWordPackage) p).createNativeModules(context).get(0)).findFirst().get();
    }

    @After
    public void tearDown() {
        if (WakeWordService.instance != null) service.destroy();
        WakeWordService.pendingResultData = null;
    }

    /** Runs the main thread's queue until done holds: the engine hears on a thread of its own. */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(2_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The recognizer hears text; true when it then listens again. */
    static boolean say(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent listening = recognizer.getLastRecognizerIntent();
        recognizer.triggerOnResults(results);
        return listening != recognizer.getLastRecognizerIntent();
    }

    /** JS start(accessKey, a keyword file) unless accessKey is null, then the service that was asked for. */
    void start(String accessKey) throws Exception {
        if (accessKey != null) module.start(accessKey, File.createTempFile("keyword", ".ppn").getPath());
        service = Robolectric.buildService(WakeWordService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        until(() -> true);
    }

    @Test
    public void reactNativeGetsTheModuleByItsName() {
        assertEquals("WakeWordService", module.getName());
        assertTrue(new WakeWordPackage().createViewManagers(context).isEmpty());
    }

    @Test
    public void widgetUpdateHandsANewWidgetToTheJsTask() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7});
        ActivityInfo widget = app.getPackageManager().queryBroadcastReceivers(update, 128).get(0).activityInfo;
        assertEquals(R.xml.widgetprovider_datawidget, widget.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        ((BroadcastReceiver) Class.forName(widget.name).newInstance()).onReceive(app, update);
        WorkSpecDao work = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao();
        assertTrue(work.getAllWorkSpecIds().stream().map(id -> work.getWorkSpec(id).input.getKeyValueMap().toString())
            .anyMatch(input -> input.contains("widgetName=DataWidget") && input.contains("widgetAction=WIDGET_ADDED")));
    }

    @Test
    public void wakeWordGivesOneTranscriptThenWaitsForResumeUntilStopped() throws Exception {
        start("key");
        assertEquals(R.drawable.notification_icon, shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId());
        loud = true;
        until(() -> js.size() > 0);
        say("hello");
        until(() -> js.size() > 2);
        module.resume();
        until(() -> js.size() > 2);
        module.stop();
        say("late");
        service.destroy();
        assertEquals("[WakeWordDetected {}, WakeWordTranscript {text=hello}, WakeWordDetected {}]", js.toString());
        assertTrue(WakeWordService.instance == null && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    @Test
    public void failuresReachJsAsWakeWordError() throws Exception {
        start("");
        module.start("key", "/no/keyword.ppn");
        service.startCommand(0, 2);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(2);
        assertEquals("[WakeWordError {error=Wake word engine could not be created: AccessKey is empty}, WakeWordError {error=Wake word "
            + "engine could not be created: Can't read keyword file /no/keyword.ppn}, WakeWordError {error=Speech recognition failed "
            + "(SpeechRecognizer error 2)}]", js.toString());
    }

    @Test
    public void conversationWithoutServiceListensWithoutWakeWord() throws Exception {
        module.startConversation(false);
        start(null);
        assertTrue(say("one"));
        assertEquals("[WakeWordTranscript {text=one}]", js.toString());
    }

    @Test
    public void conversationPausesResumesAndGivesWayToTheWakeWord() throws Exception {
        start("key");
        module.startConversation(false);
        module.pauseConversation();
        until(() -> true);
        assertFalse(say("one"));
        module.resumeConversation();
        until(() -> true);
        assertTrue(say("two"));
        module.stopConversation();
        loud = true;
        until(() -> js.size() > 2);
        assertFalse(say("three"));
        assertEquals("WakeWordDetected {}", js.get(2));
    }

    @Test
    public void screenCaptureGrantAndCaptureNow() throws Exception {
        module.requestScreenCapture(promise);
        module.captureNow(promise);
        until(() -> js.size() > 1);
        Activity activity = Robolectric.setupActivity(Activity.class);
        context.onHostResume(activity);
        module.requestScreenCapture(promise);
        until(() -> true);
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        Intent grant = new Intent();
        context.onActivityResult(activity, request + 1, Activity.RESULT_OK, grant);
        context.onActivityResult(activity, request, Activity.RESULT_OK, grant);
        assertSame(grant, WakeWordService.pendingResultData);
        module.requestScreenCapture(promise);
        context.onActivityResult(activity, request, Activity.RESULT_CANCELED, null);
        start("key");
        module.captureNow(promise);
        until(() -> js.size() > 6);
        String failed = "reject [CAPTURE_FAILED, No capture session ready or capture timed out (service=";
        String state = " mediaProjection=false virtualDisplay=false imageReader=false handler=false pendingToken=";
        assertEquals("[reject [NO_ACTIVITY, App is not in foreground], " + failed + "false" + state + "false)], WakeWordLog {msg=Screen "
            + "capture granted — starting service with MediaProjection}, resolve [true], WakeWordLog {msg=Screen capture denied — wake "
            + "word will work without screenshots}, reject [DENIED, Screen capture permission denied], " + failed + "true" + state + "true)]]",
            js.toString());
    }
}
