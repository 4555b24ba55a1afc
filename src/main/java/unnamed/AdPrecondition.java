package unnamed;

import android.content.Context;

/**
 * The cheap checks AdUtils.canShowBanner runs on every call, before the throttled full check.
 */
public class AdPrecondition {
    /** No ads once the user has bought their removal. */
    public static boolean isMet(Context context) {
        return !AdManager.isPremium(context);
    }
}
