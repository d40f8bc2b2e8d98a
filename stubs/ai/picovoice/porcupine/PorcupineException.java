// Stand-in for Picovoice Porcupine's exception: see PorcupineManager.
package ai.picovoice.porcupine;

public class PorcupineException extends Exception {
    public PorcupineException(String message) {
        super(message);
    }
}
