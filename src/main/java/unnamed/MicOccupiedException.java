package unnamed;

/**
 * The microphone gives no data, usually because another app holds it.
 */
public class MicOccupiedException extends Exception {
    public MicOccupiedException(String message) {
        super(message);
    }
}
