package unnamed;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.milelia.voice.nonstop.R;
import com.util.lib.iap.IAPActivity;

/**
 * App-level ads: the exit ad, the ad on returning to a screen, and the premium (no ads) state,
 * which is the billing state.
 */
public class AdManager {
    /** Skip the next ad on resume once, e.g. the screen under the rating dialog as it closes. */
    private static boolean suppressed = false;
    private static boolean exitAdClosed = true;

    public static boolean isPremium(Context context) {
        return IAPActivity.isPurchased(context);
    }

    public static void init(Activity activity) {
        suppressed = false;
        exitAdClosed = true;
    }

    public static void setSuppressed(boolean suppress) {
        suppressed = suppress;
    }

    private static boolean isInterstitialReady(Activity activity, String placement) {
        return AdUtils.canShowBanner(activity) && IronSource.isInterstitialReady()
                && !IronSource.isInterstitialPlacementCapped(placement);
    }

    /** Shows the interstitial, at most once per OPL interval, unless suppressed. */
    public static void onActivityResumed(Activity activity) {
        if (suppressed) {
            suppressed = false;
            return;
        }
        String placement = activity.getString(R.string.is_inter_back_player);
        if (isInterstitialReady(activity, placement) && AdUtils.isOplDue(activity)) {
            AdUtils.saveOplShowTime(activity, System.currentTimeMillis());
            IronSource.showInterstitial(placement);
        }
    }

    /**
     * Shows the exit ad if one is ready; returns true if so, and isExitAdClosed turns true once it
     * is closed or failed to show.
     */
    public static boolean showExitAd(Activity activity) {
        String placement = activity.getString(R.string.is_inter_back_player);
        if (!isInterstitialReady(activity, placement)) return false;
        exitAdClosed = false;
        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError error) {
            }

            @Override
            public void onInterstitialAdOpened() {
            }

            @Override
            public void onInterstitialAdClosed() {
                exitAdClosed = true;
            }

            @Override
            public void onInterstitialAdShowSucceeded() {
            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError error) {
                exitAdClosed = true;
            }

            @Override
            public void onInterstitialAdClicked() {
            }
        });
        IronSource.showInterstitial(placement);
        return true;
    }

    public static boolean isExitAdClosed() {
        return exitAdClosed;
    }
}
