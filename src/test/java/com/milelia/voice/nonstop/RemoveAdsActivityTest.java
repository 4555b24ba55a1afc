package com.milelia.voice.nonstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.milelia.voice.nonstop.mp3.RecorderPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.AdManager;
import unnamed.AdUtils;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsActivityTest {
    @Test
    public void purchaseFailsWhileBillingAnswersUnpaid() {
        RemoveAdsActivity activity = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        RecorderPreference.setPolicyShown(activity, true);
        AdUtils.lastCheckTime = 0;

        activity.findViewById(R.id.bt_choice_pay).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.iap_system_fail), shadowOf(dialog).getMessage().toString());
        assertFalse(AdManager.isPremium(activity));
        assertTrue(AdUtils.canShowBanner(activity));

        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
