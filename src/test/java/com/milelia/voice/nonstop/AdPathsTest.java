package com.milelia.voice.nonstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.milelia.voice.nonstop.mp3.RecorderPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AdUtils;

/** While billing answers unpaid the ad paths run, and under the stand-ins no ad ever loads. */
@RunWith(RobolectricTestRunner.class)
public class AdPathsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void adsOn() {
        RecorderPreference.setPolicyShown(app, true);
        AdUtils.lastCheckTime = 0;
    }

    @Test
    public void bannerStaysHiddenAndIsDestroyedWithTheScreen() {
        ActivityController<PlaylistActivity> controller = Robolectric.buildActivity(PlaylistActivity.class).setup();
        ShadowLooper.idleMainLooper();
        ViewGroup ads = controller.get().findViewById(R.id.ll_ads);
        IronSourceBannerLayout banner = (IronSourceBannerLayout) ads.getChildAt(0);
        assertEquals(View.GONE, banner.getVisibility());
        controller.pause().stop().destroy();
        assertTrue(banner.isDestroyed());
    }

    @Test
    public void mainScreenBackExitsWithoutExitAdOrDialog() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, RecorderPreference.getExitCount(main));
    }
}
