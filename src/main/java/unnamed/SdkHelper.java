package unnamed;

import android.app.Activity;

/**
 * Set-up of outside SDKs for the main screen. The app links none besides the ad stand-ins, which
 * need no set-up, so it only reports readiness.
 */
public class SdkHelper {
    private final Activity activity;

    public SdkHelper(Activity activity) {
        this.activity = activity;
    }

    /** Runs onReady (may be null) once the SDKs are set up. */
    public void init(Runnable onReady) {
        if (onReady != null && !activity.isFinishing()) {
            onReady.run();
        }
    }
}
