package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Where the player left off: the queue index, the track duration and the position (ms), kept so a
 * recreated player screen can load the same track at the same place.
 */
public class PlaybackPreferences {
    private static final String NAME = "playback_preference";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void saveCurrentIndex(Context context, int index) {
        prefs(context).edit().putInt("current_index", index).apply();
    }

    public static void saveDuration(Context context, int ms) {
        prefs(context).edit().putInt("duration", ms).apply();
    }

    public static void savePosition(Context context, int ms) {
        prefs(context).edit().putInt("position", ms).apply();
    }

    public static int getPlayPosition(Context context) {
        return prefs(context).getInt("position", 0);
    }

    public static int getCurrentIndex(Context context) {
        return prefs(context).getInt("current_index", 0);
    }

    public static int getDuration(Context context) {
        return prefs(context).getInt("duration", 0);
    }
}
