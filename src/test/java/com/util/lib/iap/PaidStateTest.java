package com.util.lib.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.milelia.voice.nonstop.InfoActivity;
import com.milelia.voice.nonstop.R;
import com.milelia.voice.nonstop.mp3.RecorderPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AdUtils;

/** Only here, in test code, is the billing answer set to paid. */
@RunWith(RobolectricTestRunner.class)
public class PaidStateTest {
    @After
    public void unpaid() {
        IAPActivity.purchased = false;
    }

    @Test
    public void paidUserGetsNoAdsAndNoRemoveAdsRow() {
        IAPActivity.purchased = true;
        AdUtils.lastCheckTime = 0;
        RecorderPreference.setPolicyShown(RuntimeEnvironment.getApplication(), true);
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertFalse(AdUtils.canShowBanner(activity));
        assertTrue(AdUtils.isAllowedByPolicy(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_remove_ads).getVisibility());
    }
}
