package com.milelia.util.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import unnamed.RatingPrefs;
import unnamed.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class RatingActivitiesTest {
    private static final String WEB = "https://play.google.com/store/apps/details?id=com.milelia.voice.nonstop";

    @Test
    public void lowStarsThankAndCloseAfterAMoment() {
        NewRatingActivity activity = Robolectric.buildActivity(NewRatingActivity.class).setup().get();
        activity.findViewById(ViewIds.iv_star_2).performClick();
        assertTrue(RatingPrefs.isRated(activity));
        assertEquals("Thank you for your rating!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fiveStarsOpenTheStoreListing() {
        NewRatingActivity activity = Robolectric.buildActivity(NewRatingActivity.class).setup().get();
        activity.findViewById(ViewIds.iv_star_5).performClick();
        assertTrue(RatingPrefs.isRated(activity));
        assertEquals(WEB, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterAndNoThanksHoldBackThePrompt() {
        NewRatingActivity rating = Robolectric.buildActivity(NewRatingActivity.class).setup().get();
        rating.onBackPressed();
        assertFalse(rating.isFinishing());
        rating.findViewById(ViewIds.btn_late).performClick();
        assertTrue(rating.isFinishing());
        assertEquals(4, RatingPrefs.getLaunchCount(rating));

        OldRatingActivity prompt = Robolectric.buildActivity(OldRatingActivity.class).setup().get();
        prompt.findViewById(ViewIds.btn_no_thanks).performClick();
        assertTrue(prompt.isFinishing());
        assertEquals(24, RatingPrefs.getLaunchCount(prompt));
        assertFalse(RatingPrefs.isRated(prompt));
    }

    @Test
    public void rateButtonOpensThePlayStoreApp() {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.milelia.voice.nonstop"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);

        Activity activity = Robolectric.buildActivity(OldRatingActivity.class).setup().get();
        activity.findViewById(ViewIds.btn_rate_5).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", started.getComponent().getPackageName());
        assertEquals("market", started.getData().getScheme());
        assertTrue(RatingPrefs.isRated(activity));
        assertTrue(activity.isFinishing());
    }
}
