// Stand-in for Picovoice Porcupine's callback: see PorcupineManager.
package ai.picovoice.porcupine;

public interface PorcupineManagerCallback {
    void invoke(int keywordIndex);
}
