/*
 * Robolectric tests run the real WakeWordService and the WakeWordModule taken from
 * MainApplication's package list. A shadow microphone's loudness is set by the loud flag, and
 * Robolectric's shadow speech recognizer is fed results by hand. Every event the module sends to
 * JavaScript and every Promise call is recorded as a string in js, and each test checks that
 * trace. until and say drive the main looper and the recognizer between steps.
 */
package uk.prirato.ze.dataapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import androidx.work.impl.WorkManagerImpl;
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
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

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

    /**
     * Volatile because the audio source reads it on the engine's own thread.
     */
    static volatile boolean loud; // what the microphone hears
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> js = new CopyOnWriteArrayList<>();
    final ReactApplicationContext context = new ReactApplicationContext(app) {
        @Override
        public boolean hasActiveReactInstance() {
            return true;
        }

        @Override
        public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
            // Every JS module asked for is an emitter that records name and data, such as
            // WakeWordDetected {}.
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
                // When loud, each frame is filled with the largest sample, and otherwise with
                // zeros; the 2 ms sleep paces reads like a live microphone.
                Arrays.fill(data, offset, offset + size, loud ? Short.MAX_VALUE : 0);
                LockSupport.parkNanos(2_000_000);
                return size;
            }
        });
        // getPackages is protected, so reflection reads the list from the app's real host; index 2
        // must be WakeWordPackage.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        List<?> packages = (List<?>) getPackages.invoke(((ReactApplication) app).getReactNativeHost());
        module = (WakeWordModule) ((WakeWordPackage) packages.get(2)).createNativeModules(context).get(0);
    }

    @After
    public void tearDown() {
        if (WakeWordService.instance != null) service.destroy();
    }

    /** Runs the main thread until done holds, as the engine hears on its own thread. */
    static void until(BooleanSupplier done) {
        // Runs up to 1000 rounds of a 2 ms pause and an idle, about two seconds. With done already
        // true, as in until(() -> true), it skips the loop and only idles once below.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(2_000_000);
            ShadowLooper.idleMainLooper();
        }
        // The final idle runs posts made after the last check, such as the wake-word callback.
        ShadowLooper.idleMainLooper();
    }

    /** True if the recognizer listens again. */
    static boolean say(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent listening = recognizer.getLastRecognizerIntent();
        recognizer.triggerOnResults(results);
        // listen builds a new Intent each time, so a changed last intent means startListening ran
        // again.
        return listening != recognizer.getLastRecognizerIntent();
    }

    void start(String accessKey) throws Exception {
        // A null key skips module.start and uses a start that is already queued.
        if (accessKey != null) module.start(accessKey, File.createTempFile("keyword", ".ppn").getPath());
        Intent intent = shadowOf(app).getNextStartedService();
        // Creates the service only once per test; later starts reuse it as a repeated start
        // command.
        if (WakeWordService.instance == null) service = Robolectric.buildService(WakeWordService.class, intent).create();
        service.startCommand(0, 1);
        until(() -> true);
    }

    /** A session, as the JS app holds one. */
    void session() throws Exception {
        module.startConversation(false);
        start(null);
        say("hello");
        module.stopConversation();
        start("example-access-key");
        // Loud audio makes the engine hear the wake word; the wait ends at the second entry,
        // WakeWordDetected after the hello transcript.
        loud = true;
        until(() -> js.size() > 1);
        say("what is on my screen");
        until(() -> js.size() > 3); // paused: nothing is heard until resume()
        module.resume();
        // After resume, the loud audio gives the second WakeWordDetected.
        until(() -> js.size() > 3);
        module.startConversation(false);
        until(() -> true);
        say("tell me more");
        module.pauseConversation();
        module.resumeConversation();
        module.stopConversation();
        module.stop();
        // The expected trace has no entry for this transcript.
        say("too late");
        service.destroy();
    }

    @Test
    public void sessionReachesJs() throws Exception {
        session();
        assertEquals("[WakeWordTranscript {text=hello}, WakeWordDetected {}, WakeWordTranscript {text=what is on my screen}, "
            + "WakeWordDetected {}, WakeWordTranscript {text=tell me more}]", js.toString());
        // Destroying the service must also destroy the recognizer and clear instance.
        assertTrue(WakeWordService.instance == null && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    @Test
    public void widgetUpdateHandsANewWidgetToTheJsTask() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7});
        // 128 is PackageManager.GET_META_DATA, which is needed for widget.metaData below.
        var widget = app.getPackageManager().queryBroadcastReceivers(update, 128).get(0).activityInfo;
        assertEquals(R.xml.widgetprovider_datawidget, widget.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        ((BroadcastReceiver) Class.forName(widget.name).newInstance()).onReceive(app, update);
        assertTrue(app.getSharedPreferences(app.getPackageName() + ".WIDGET_SIZES", 0).contains("7-width"));
        var work = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao();
        // Passes when the input of any queued work names DataWidget with WIDGET_ADDED.
        assertTrue(work.getAllWorkSpecIds().stream().map(id -> work.getWorkSpec(id).input.getKeyValueMap().toString())
            .anyMatch(input -> input.contains("widgetName=DataWidget") && input.contains("widgetAction=WIDGET_ADDED")));
    }

    @Test
    public void failuresReachJsAsWakeWordError() throws Exception {
        // An empty key makes the engine build fail, giving the first expected error.
        start("");
        module.start("key", "/no/keyword.ppn");
        // porcupine is still null, so this start tries the build again and fails on the unreadable
        // keyword file.
        service.startCommand(0, 2);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(2);
        assertTrue(js.toString(), js.toString().matches("\\[WakeWordError \\{error=.*AccessKey is empty}, WakeWordError "
            + "\\{error=.*keyword file /no/keyword.ppn}, WakeWordError \\{error=.*SpeechRecognizer error 2\\)}]"));
    }

    @Test
    public void conversationPausesResumesAndGivesWayToTheWakeWord() throws Exception {
        start("key");
        module.startConversation(false);
        module.pauseConversation();
        until(() -> true);
        // While paused, results do not restart listening.
        assertFalse(say("one"));
        module.resumeConversation();
        until(() -> true);
        assertTrue(say("two"));
        module.stopConversation();
        loud = true;
        // With the conversation stopped, loud audio gives the wake word as the third entry.
        until(() -> js.size() > 2);
        // A wake-word transcript does not restart listening.
        assertFalse(say("three"));
        assertEquals("WakeWordDetected {}", js.get(2));
    }

    @Test
    public void screenCaptureGrantAndCaptureNow() throws Exception {
        // With no host activity the request is rejected NO_ACTIVITY, and capture before any
        // service is rejected CAPTURE_FAILED with the state summary.
        module.requestScreenCapture(promise);
        module.captureNow(promise);
        until(() -> js.size() > 1);
        Activity activity = Robolectric.setupActivity(Activity.class);
        context.onHostResume(activity);
        module.requestScreenCapture(promise);
        until(() -> true);
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // A result for another request code must be ignored; only the matching one below resolves
        // true.
        context.onActivityResult(activity, request + 1, Activity.RESULT_OK, new Intent());
        context.onActivityResult(activity, request, Activity.RESULT_OK, new Intent());
        module.requestScreenCapture(promise);
        context.onActivityResult(activity, request, Activity.RESULT_CANCELED, null);
        start("key");
        module.captureNow(promise);
        until(() -> js.size() > 6);
        // This is the shared tail of getCaptureStateSummary. The pattern wants service and
        // pendingToken false in CAPTURE_FAILED and true in the final DENIED rejection, with the
        // capture parts false in both.
        String state = " mediaProjection=false virtualDisplay=false imageReader=false handler=false pendingToken=";
        assertTrue(js.toString(), js.toString().matches("\\[reject \\[NO_ACTIVITY.*, reject \\[CAPTURE_FAILED, .*\\(service=false" + state
            + "false\\)], WakeWordLog .*, resolve \\[true], WakeWordLog .*, reject \\[DENIED.*\\(service=true" + state + "true\\)]]"));
    }
}
