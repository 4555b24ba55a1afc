// Stand-in for the IronSource mediation SDK's entry point (com.ironsource.mediationsdk.IronSource).
// The ad service cannot be reached from this build: no ad ever loads. Load calls report a failure
// to the listener on the main thread, and no interstitial is ever ready.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public class IronSource {
    public enum AD_UNIT { BANNER, INTERSTITIAL }

    /** Error code the real SDK reports when it has no ad to serve. */
    static final int ERROR_NO_FILL = 509;

    private static InterstitialListener interstitialListener;

    static IronSourceError noFill() {
        return new IronSourceError(ERROR_NO_FILL, "No ads to show");
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(final IronSourceBannerLayout banner, String placementName) {
        post(banner::reportLoadFailed);
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.destroy();
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadInterstitial() {
        final InterstitialListener listener = interstitialListener;
        if (listener != null) post(() -> listener.onInterstitialAdLoadFailed(noFill()));
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static boolean isInterstitialPlacementCapped(String placementName) {
        return false;
    }

    public static void showInterstitial(String placementName) {
        final InterstitialListener listener = interstitialListener;
        if (listener != null) post(() -> listener.onInterstitialAdShowFailed(noFill()));
    }
}
