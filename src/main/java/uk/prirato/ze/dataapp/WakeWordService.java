/*
 * Waits in the foreground for a wake word, then runs one speech recognition and hands the
 * transcript to the static callback, with a Base64 JPEG of the screen when capture is set up. In
 * conversation mode the recognizer restarts after each result instead, with detection off, and can
 * be paused. Other code sets the static fields before starting the service and reaches it through
 * instance. Mode and recognizer state stay on the main thread, while screen frames arrive on a
 * capture thread and are shared under the service's monitor.
 */
package uk.prirato.ze.dataapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import ai.picovoice.porcupine.PorcupineManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class WakeWordService extends Service implements RecognitionListener {

    public interface WakeWordCallback {
        void onWakeWord();
        void onTranscript(String text, String screenshot);
        void onError(String error);
    }

    /**
     * These are read when the service starts and works, so set them first; instance lives from
     * onCreate to onDestroy.
     */
    public static String accessKey;
    public static String keywordPath;
    public static WakeWordCallback callback;
    public static WakeWordService instance;
    /**
     * While pendingResultData is set, the service enters the foreground with the media-projection
     * type and builds its projection from this pair on first need.
     */
    public static int pendingResultCode;
    public static Intent pendingResultData;
    public static MediaProjection mediaProjection;
    /**
     * Consumed and reset by each start.
     */
    public static boolean conversationOnlyMode;
    public static boolean screenCaptureOnStart;

    public boolean screenCaptureEnabledForConversation;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PorcupineManager porcupine;
    private SpeechRecognizer recognizer;
    private boolean detecting, conversation, conversationPaused;
    private MediaProjection projection;
    private HandlerThread captureThread;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    /**
     * Newest frame, guarded by the service's monitor; it is replaced but never consumed, so
     * screenshots can reuse it.
     */
    private Image latestImage;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        // The recognizer is only used on the main thread; engine callbacks and converse post
        // there.
        recognizer.setRecognitionListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground();
        ensureProjectionReady("service start");
        if (conversationOnlyMode) {
            conversationOnlyMode = false;
            screenCaptureEnabledForConversation = screenCaptureOnStart;
            startConversationListening();
        } else if (porcupine == null) {
            try {
                porcupine = new PorcupineManager.Builder().setAccessKey(accessKey).setKeywordPath(keywordPath)
                    .build(this, keywordIndex -> mainHandler.post(this::onWakeWord));
            } catch (Exception e) {
                reportError("Wake word engine could not be created: " + e.getMessage());
            }
            setDetecting(true);
        }
        return START_NOT_STICKY;
    }

    private void startInForeground() {
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("wake_word", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // The media-projection type needs a capture grant.
        startForeground(1, new NotificationCompat.Builder(this, "wake_word").setOngoing(true).setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(getString(R.string.app_name)).build(),
            pendingResultData != null ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0);
    }

    /**
     * Within this class only this and onStartCommand switch detection on, so after a wake word or
     * a conversation it stays off until one of them runs.
     */
    public static void resumeListening() {
        WakeWordService service = instance;
        if (service != null) service.mainHandler.post(() -> service.setDetecting(true));
    }

    private void setDetecting(boolean on) {
        // No-op for the current state; a failed start or stop leaves detecting unchanged.
        if (porcupine == null || detecting == on) return;
        try {
            if (on) porcupine.start(); else porcupine.stop();
            detecting = on;
        } catch (Exception e) {
            reportError("Wake word engine failed: " + e.getMessage());
        }
    }

    private void onWakeWord() {
        // Drops callbacks queued before detection stopped, so one wake word starts one
        // recognition.
        if (!detecting) return;
        setDetecting(false);
        WakeWordCallback cb = callback;
        if (cb != null) cb.onWakeWord();
        listen();
    }

    private void listen() {
        recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM));
    }

    public void startConversationListening() { converse(true, false); }
    public void stopConversationListening() { converse(false, false); }
    public void pauseConversation() { converse(null, true); }
    public void resumeConversation() { converse(null, false); }

    /**
     * A null on keeps the mode. Each call cancels recognition, then listens only in an unpaused
     * conversation; stopping does not re-arm the wake word.
     */
    private void converse(Boolean on, boolean paused) {
        mainHandler.post(() -> {
            if (on != null) conversation = on;
            conversationPaused = paused;
            recognizer.cancel();
            if (conversation && !paused) {
                setDetecting(false);
                listen();
            }
        });
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String screenshot = null;
        // Every wake-word transcript tries a screenshot; conversation transcripts try one only
        // when enabled.
        if (!conversation || screenCaptureEnabledForConversation) {
            ensureProjectionReady("transcript");
            screenshot = captureScreenshotPublic();
        }
        WakeWordCallback cb = callback;
        if (cb != null) cb.onTranscript(texts.get(0), screenshot);
        // In wake-word mode nothing listens again until resumeListening re-arms detection.
        if (conversation && !conversationPaused) listen();
    }

    @Override
    public void onError(int error) {
        // No listening restarts after an error, in either mode.
        reportError("Speech recognition failed (SpeechRecognizer error " + error + ")");
    }

    private void reportError(String error) {
        WakeWordCallback cb = callback;
        if (cb != null) cb.onError(error);
    }

    /**
     * Turns the grant into a projection once, re-entering the foreground first so the
     * media-projection type applies. It then builds the reader and virtual display once; later
     * calls return early.
     */
    public synchronized void ensureProjectionReady(String reason) {
        if (projection == null && pendingResultData != null) {
            startInForeground();
            mediaProjection = projection = getSystemService(MediaProjectionManager.class)
                .getMediaProjection(pendingResultCode, pendingResultData);
        }
        if (projection == null || virtualDisplay != null) return;
        DisplayMetrics metrics = new DisplayMetrics();
        getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);
        captureThread = new HandlerThread("ScreenCapture");
        captureThread.start();
        Handler handler = new Handler(captureThread.getLooper());
        // Two buffers let one frame stay held in latestImage while the next is acquired.
        imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        // Holds the newest frame: a still screen sends none.
        imageReader.setOnImageAvailableListener(reader -> {
            synchronized (this) {
                Image image = reader.acquireLatestImage();
                if (image == null) return;
                // Closing the replaced frame returns its buffer to the reader, which holds only
                // two.
                if (latestImage != null) latestImage.close();
                latestImage = image;
                // Wakes a captureScreenshotPublic that is waiting for the first frame.
                notifyAll();
            }
        }, handler);
        virtualDisplay = projection.createVirtualDisplay("ScreenCapture", metrics.widthPixels, metrics.heightPixels,
            metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, handler);
    }

    /**
     * Waits up to 2 s only for a first frame; wait frees the monitor so the listener can store
     * one. Returns null when there is no projection, or on interruption or timeout.
     */
    public synchronized String captureScreenshotPublic() {
        try {
            if (imageReader != null && latestImage == null) wait(2000);
        } catch (InterruptedException e) {
            return null;
        }
        if (latestImage == null) return null;
        Image.Plane plane = latestImage.getPlanes()[0];
        int height = latestImage.getHeight();
        // Rows may be padded: width 1080, pixel stride 4 and row stride 4352 give a 1088-wide
        // bitmap, which the crop below cuts back to 1080.
        Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
        // Rewound so the same frame can be copied again.
        plane.getBuffer().rewind();
        padded.copyPixelsFromBuffer(plane.getBuffer());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(padded, 0, 0, latestImage.getWidth(), height).compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public String getCaptureStateSummary() {
        return "service=true mediaProjection=" + (mediaProjection != null) + " virtualDisplay=" + (virtualDisplay != null)
            + " imageReader=" + (imageReader != null) + " handler=" + (captureThread != null)
            + " pendingToken=" + (pendingResultCode != 0 && pendingResultData != null);
    }

    @Override
    public void onDestroy() {
        // Clearing instance and the queued posts first keeps later work off the destroyed
        // recognizer and engine; the grant fields are kept.
        instance = null;
        mainHandler.removeCallbacksAndMessages(null);
        if (porcupine != null) porcupine.delete();
        recognizer.destroy();
        if (virtualDisplay != null) virtualDisplay.release();
        if (imageReader != null) imageReader.close();
        if (captureThread != null) captureThread.quitSafely();
        if (projection != null) projection.stop();
        mediaProjection = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onReadyForSpeech(Bundle params) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {}
    @Override public void onPartialResults(Bundle partialResults) {}
    @Override public void onEvent(int eventType, Bundle params) {}
}
