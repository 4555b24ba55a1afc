package unnamed;

import android.content.SharedPreferences;

/** Decides whether the editor may play a byte range of a file instead of seeking in the whole file. */
public class SeekSupport {
    /**
     * Always false: a player given a byte range of a WAV file gets no header, and an MP3 range
     * starts without the bit reservoir of the frames before it, so the editor seeks in the whole
     * file. The preferences would hold a cached test result; none is run.
     */
    public static boolean canSeekAccurately(SharedPreferences prefs) {
        return false;
    }
}
