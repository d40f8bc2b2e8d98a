// Stand-in for Picovoice Porcupine, which no registry here serves; no licence check. Keyword 0 is
// heard when a frame of microphone audio, read on its own thread, peaks above a fixed level.
package ai.picovoice.porcupine;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.util.function.IntConsumer;

public class PorcupineManager {
    private final IntConsumer callback;
    private volatile Thread thread;

    private PorcupineManager(IntConsumer callback) {
        this.callback = callback;
    }

    public void start() {
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 8192);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("Microphone unavailable");
        record.startRecording();
        thread = new Thread(() -> {
            short[] frame = new short[512];
            while (thread == Thread.currentThread()) {
                int peak = 0;
                for (int i = record.read(frame, 0, frame.length) - 1; i >= 0; i--) peak = Math.max(peak, Math.abs(frame[i]));
                if (peak > 8000 && thread == Thread.currentThread()) callback.accept(0);
            }
            record.release();
        }, "PorcupineManager");
        thread.start();
    }

    public void stop() {
        thread = null;
    }

    /**
     * Here delete does no more than stop: it only clears thread, so the loop exits after its
     * current read. Porcupine's delete also releases the native engine.
     */
    public void delete() {
        thread = null;
    }

    public static class Builder {
        private String accessKey, keywordPath;

        public Builder setAccessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        public Builder setKeywordPath(String keywordPath) {
            this.keywordPath = keywordPath;
            return this;
        }

        public PorcupineManager build(Context context, IntConsumer callback) {
            if (accessKey == null || accessKey.isEmpty()) throw new IllegalArgumentException("AccessKey is empty");
            if (keywordPath == null || !new File(keywordPath).canRead()) throw new IllegalArgumentException("Can't read keyword file " + keywordPath);
            return new PorcupineManager(callback);
        }
    }
}
