package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Logs recorder failures. Nothing leaves the device.
 */
public class ErrorReporter {
    private static final String TAG = "voicerecorder-error";

    public static void logException(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    /** code: 1 microphone refused (in a call), 2 recorder failure, 100 + n no buffer size n. */
    public static void reportStartError(Context context, int code) {
        Log.e(TAG, "recording could not start, code " + code);
    }

    /** code: 1 microphone busy, 2 recording failure, 3 size limit, 6 encoder failure. */
    public static void reportRecordError(Context context, int code) {
        Log.e(TAG, "recording ended with error " + code);
    }

    public static void reportThreadStillRunning(Context context) {
        Log.w(TAG, "a new recording started while the previous thread was still running");
    }
}
