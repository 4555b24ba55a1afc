package unnamed;

import android.content.Context;

import com.milelia.voice.nonstop.mp3.RecorderPreference;

/**
 * The app's ads policy: ads are shown only after the user was given the policy notice
 * (PolicyActivity), which tells that the app shows ads.
 */
public class PolicyUtils {
    /** Whether ads may be shown to this user. */
    public static boolean isEligible(Context context, boolean adsEnabled) {
        return adsEnabled && RecorderPreference.isPolicyShown(context);
    }

    /** Whether the policy lets this user use the app without ads, so removing them is not offered. */
    public static boolean isAllowed(Context context, boolean adsEnabled) {
        return !isEligible(context, adsEnabled) || AdManager.isPremium(context);
    }
}
