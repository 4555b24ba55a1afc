// Stand-in for the IronSource banner view (com.ironsource.mediationsdk.IronSourceBannerLayout):
// an empty FrameLayout that never shows an ad; its loads fail (see IronSource.loadBanner).
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends FrameLayout {
    private final ISBannerSize size;
    private BannerListener listener;
    private boolean destroyed;

    public IronSourceBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
        this.size = size;
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }

    void reportLoadFailed() {
        if (!destroyed && listener != null) listener.onBannerAdLoadFailed(IronSource.noFill());
    }
}
