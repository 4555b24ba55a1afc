package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * State of the rating prompt: whether the app was rated, and the count that holds back the
 * automatic prompt (it shows while the count is below 3; each dismissal adds its weight).
 */
public class RatingPrefs {
    private static final String PREF_NAME = "rating_pref";
    private static final String KEY_RATED = "rated";
    private static final String KEY_LAUNCH_COUNT = "launch_count";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isRated(Context context) {
        return prefs(context).getBoolean(KEY_RATED, false);
    }

    public static void setRated(Context context, boolean rated) {
        prefs(context).edit().putBoolean(KEY_RATED, rated).apply();
    }

    public static int getLaunchCount(Context context) {
        return prefs(context).getInt(KEY_LAUNCH_COUNT, 0);
    }

    public static void recordDismissal(Context context, int weight) {
        prefs(context).edit().putInt(KEY_LAUNCH_COUNT, getLaunchCount(context) + weight).apply();
    }
}
