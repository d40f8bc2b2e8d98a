// Stand-in for Picovoice Porcupine (not served here): only the members the app calls, no licence check.
// It refuses an empty access key or an unreadable keyword file, then reports keyword 0 whenever a frame
// of 16 kHz mono microphone audio, read on its own thread, peaks above a fixed level.
package ai.picovoice.porcupine;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;

public class PorcupineManager {
    private final PorcupineManagerCallback callback;
    private volatile Thread thread;

    private PorcupineManager(PorcupineManagerCallback callback) {
        this.callback = callback;
    }

    public void start() throws PorcupineException {
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 8192);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new PorcupineException("Microphone unavailable");
        record.startRecording();
        thread = new Thread(() -> {
            short[] frame = new short[512];
            while (thread == Thread.currentThread()) {
                int peak = 0;
                for (int i = record.read(frame, 0, frame.length) - 1; i >= 0; i--) peak = Math.max(peak, Math.abs(frame[i]));
                if (peak > 8000 && thread == Thread.currentThread()) callback.invoke(0);
            }
            record.release();
        }, "PorcupineManager");
        thread.start();
    }

    public void stop() throws PorcupineException {
        thread = null;
    }

    public void delete() {
        thread = null;
    }

    public static class Builder {
        private String accessKey;
        private String keywordPath;

        public Builder setAccessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        public Builder setKeywordPath(String keywordPath) {
            this.keywordPath = keywordPath;
            return this;
        }

        public PorcupineManager build(Context context, PorcupineManagerCallback callback) throws PorcupineException {
            if (accessKey == null || accessKey.isEmpty()) throw new PorcupineException("AccessKey is empty");
            if (keywordPath == null || !new File(keywordPath).canRead()) throw new PorcupineException("Can't read keyword file " + keywordPath);
            return new PorcupineManager(callback);
        }
    }
}
