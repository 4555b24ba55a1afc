/*
 * Base activity that puts banner ads into a layout and offers a few shared helpers. callAds
 * creates a Google Mobile Ads adaptive banner through AdUtils, and AdViewListener attaches it to
 * the layout once it loads; on a failure it may replace it with a banner for another stored ad
 * unit id. loadIsBanner builds an IronSource banner, adds it to the layout, and when the banner is
 * clicked destroys it and hides the layout. When either banner loads while hidden, the bg_ads
 * placeholder is shown for one second before the banner itself appears. The activity also forwards
 * pause and resume to IronSource, destroys the IronSource banner in onDestroy, and provides a
 * processing dialog and a screen-on toggle.
 */
package com.milelia.voice.nonstop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.milelia.voice.nonstop.base.BaseRecorderService;
import com.milelia.voice.nonstop.mp3.RecorderPreference;

import unnamed.AdUtils;

public class AdsActivity extends Activity {
    /**
     * Holds a value only between createStandardBanner and the click, destroy or resume paths that
     * set it back to null.
     */
    protected IronSourceBannerLayout isBanner;
    protected AdView adView;
    protected Handler isHandlerEvent; // used to update the IronSource banner from its listener
    /**
     * Tags each AdViewListener; a callback whose index differs from this value comes from a
     * replaced banner and is ignored.
     */
    protected int currentBannerIndex = 0;
    /**
     * Set once the current AdView is in the layout, after which further load or failure callbacks
     * leave the layout alone; callAds clears it.
     */
    protected boolean adviewAdded = false;
    protected boolean giftShowed = false;
    protected View giftView;


    /**
     * Tied to one banner attempt: layout receives the AdView, and index records the value of
     * currentBannerIndex when that banner was created.
     */
    public class AdViewListener extends AdListener {
        /**
         * The layout (ViewGroup) that should contain the AdView.
         */
        public ViewGroup layout;
        public int index;

        public AdViewListener(ViewGroup _layout, int _index) {
            super();
            layout = _layout;
            index = _index;
        }

        private void showAdView(View bgAds) {
            bgAds.setVisibility(View.GONE);
            adView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError err) {
            super.onAdFailedToLoad(err);
            // Ignore stale failures
            if (index != currentBannerIndex) return;
            if (adviewAdded) return;

            // The fallback chain moves index 0 to adsId2 with index 1, and index 1 to adsId3 with
            // index 2; a failure at index 2 matches neither branch.
            String adId = "";
            if (currentBannerIndex == 0) {
                currentBannerIndex = 1;
                adId = adsId2;
            } else if (currentBannerIndex == 1) {
                currentBannerIndex = 2;
                adId = adsId3;
            }
            // Below 2 another unit remains, so the old view is destroyed and a new banner is
            // created whose listener carries the new index; for example, a failure at 0 creates an
            // adsId2 banner tagged 1, and late callbacks tagged 0 then fail the index check.
            if (index < 2) {
                if (adView != null) {
                    adView.destroy();
                }
                adView = AdUtils.createAdaptiveBanner(AdsActivity.this, adId, new AdViewListener(layout, currentBannerIndex));
            } else if (!adviewAdded){
                layout.removeAllViews();
                layout.addView(adView);
                adviewAdded = true;
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // Ignore stale loads
            if (index != currentBannerIndex) return;
            // Passing the index check means this listener belongs to the banner most recently
            // assigned to adView.
            if (adView != null) {
                if (!adviewAdded) {
                    layout.removeAllViews();
                    layout.addView(adView);
                    adviewAdded = true;
                }
                if (adView.getVisibility() == View.GONE) {
                    View bgAds = findViewById(R.id.bg_ads);
                    if (bgAds != null) {
                        bgAds.setVisibility(View.VISIBLE);
                        // showAdView reads the adView field when the second has passed, not the
                        // view that fired this load.
                        new Handler().postDelayed(() -> showAdView(bgAds), 1000);
                    } else {
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }



    /**
     * After an IronSource click the banner is destroyed and the field cleared, so onResume and
     * onDestroy skip it; the whole ad container is then hidden and the click time is recorded
     * through RecorderPreference.
     */
    private void hideAdsWhenClick(View layout) {
        // Destroy the IronSource banner
        if (isBanner != null) {
            isBanner.setVisibility(View.GONE);
            IronSource.destroyBanner(isBanner);
            isBanner = null;
        }

        layout.setVisibility(View.GONE);
        RecorderPreference.recordAdsClickedTime(this);
    }

    public void callAds(int lyRoot, String id1, String id2, String id3) {
        LinearLayout layout = findViewById(lyRoot);

        // Starting at index 2 means the first failure attaches the view instead of trying adsId2;
        // resetting adviewAdded lets a fresh call attach its banner again.
        currentBannerIndex = 2;
        adviewAdded = false;
        adsId2 = id2;
        adsId3 = id3;
        // Starts directly with the third ad unit (id3).
        adView = AdUtils.createAdaptiveBanner(this, id3, new AdViewListener(layout, currentBannerIndex));
    }

    protected String adsId2;
    protected String adsId3;

    public void showProcessingDlg() {
        // Cancelable and outside-cancel are both off, so hideProcessingDlg is the only way to
        // close it; each call builds a new dialog and overwrites processDlg.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        View v = LayoutInflater.from(this).inflate(R.layout.dlg_iap_processing, null, false);
        b.setView(v);
        TextView tvTitle = v.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.dlg_message_processing);
        processDlg = b.create();
        processDlg.setCanceledOnTouchOutside(false);
        processDlg.setCancelable(false);
        processDlg.show();

    }

    protected Dialog processDlg = null;

    public void hideProcessingDlg() {
        // The checks let this run when no dialog was ever shown or the dialog has already been
        // dismissed.
        if (processDlg != null && processDlg.isShowing()) {
            processDlg.dismiss();
        }
    }
    /*
     * Keeps the screen on while recording if the user enabled that setting.
     */
    public void keepScreenOn() {
        try {
            // The screen stays on only while the setting is enabled and a recording is running;
            // otherwise the flag is cleared, so calling this again after recording stops turns it
            // off, and any exception is swallowed.
            boolean shouldOn = RecorderPreference.isKeepScreenAlwaysOn(this)
                    && BaseRecorderService.isCurrentlyRecording();
            if (shouldOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ignored) {
        }
    }

    public boolean isWindowDestroyed() {
        // True once finish has been called or the activity is destroyed.
        return this.isFinishing() || this.isDestroyed();
    }



    // ----- IronSource banner
    public void loadIsBanner(int lyRoot, String id1) {
        LinearLayout layout = findViewById(lyRoot);
        // Created on the calling thread's looper; the listener posts through it so banner view
        // changes run on that thread.
        isHandlerEvent = new Handler();
        isBanner = AdUtils.createStandardBanner(this, id1, new BannerListener() {
            // Shows the hidden banner, briefly showing the background placeholder first if present.
            private void checkBannerHidden() {
                if (isBanner != null && isBanner.getVisibility() == View.GONE) {
                    View bgAds = findViewById(R.id.bg_ads);
                    if (bgAds != null) {
                        bgAds.setVisibility(View.VISIBLE);
                        // restoreBanner checks isBanner again, so if the banner was destroyed in
                        // that second only the placeholder is hidden.
                        isHandlerEvent.postDelayed(() -> restoreBanner(bgAds), 1000);
                    } else {
                        isBanner.setVisibility(View.VISIBLE);
                    }
                }
            }

            private void restoreBanner(View bgAds) {
                bgAds.setVisibility(View.GONE);
                if (isBanner != null) {
                    isBanner.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onBannerAdLoaded() {
                isHandlerEvent.post(() -> checkBannerHidden());
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError error) {
            }

            @Override
            public void onBannerAdClicked() {
                // On the main thread the banner is torn down right away; from any other thread the
                // teardown is posted to isHandlerEvent.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    hideAdsWhenClick(layout);
                } else {
                    isHandlerEvent.post(() -> hideAdsOnClick(layout));
                }
            }

            private void hideAdsOnClick(LinearLayout layout) {
                AdsActivity.this.hideAdsWhenClick(layout);
            }

            @Override
            public void onBannerAdScreenPresented() {
            }

            @Override
            public void onBannerAdScreenDismissed() {
            }

            @Override
            public void onBannerAdLeftApplication() {
            }
        });
        // The layout's contents are replaced only when a banner was created, while setBannerLayout
        // receives whatever came back, including null.
        if (isBanner != null) {
            layout.removeAllViews();
            layout.addView(isBanner);
        }
        AdUtils.setBannerLayout(isBanner);
    }

    /**
     * onResume calls this after dropping a destroyed banner; it does nothing here, so only a
     * subclass override would load a new one.
     */
    public void reloadIsBanner() {
    }
    @Override
    public void onDestroy() {
        if (isBanner != null) {
            IronSource.destroyBanner(isBanner);
            isBanner = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // IronSource is told about each pause and resume so it can follow the activity lifecycle.
        IronSource.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        IronSource.onResume(this);
        // Reload the banner if it has been destroyed
        if (isBanner != null && isBanner.isDestroyed()) {
            isBanner.setVisibility(View.GONE);
            isBanner = null;
            reloadIsBanner();
        }
    }



}
