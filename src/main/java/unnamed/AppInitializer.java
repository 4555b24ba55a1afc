package unnamed;

import android.content.Context;

import com.milelia.voice.nonstop.mp3.RecorderPreference;

import java.io.File;

/**
 * App-wide defaults.
 */
public class AppInitializer {
    /**
     * Makes sure the record folder exists. Where storage is not yet granted this fails quietly
     * and the folder is made when the first recording starts.
     */
    public static void init(Context context) {
        new File(RecorderPreference.getRecordLocation(context)).mkdirs();
    }

    /** Microphone gain 0..10 used until the user sets one; 0 leaves the signal as recorded. */
    public static int getDefaultDbgain(Context context) {
        return 0;
    }
}
