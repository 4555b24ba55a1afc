package com.milelia.voice.nonstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.milelia.voice.nonstop.mp3.RecorderPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AdUtils;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    @Before
    public void freshAdCheck() {
        AdUtils.lastCheckTime = 0;
    }

    /** The intent inside the chooser the last click started. */
    private static Intent chosen(InfoActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void rowsSendTheirIntents() {
        RecorderPreference.setPolicyShown(RuntimeEnvironment.getApplication(), true);
        Uri policy = Uri.parse("https://privacy.example/policy");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, policy), browser);
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();

        assertEquals("Version 3.2 ", ((TextView) activity.findViewById(R.id.app_info_content)).getText().toString());
        activity.findViewById(R.id.layout_privacy_policy).performClick();
        assertEquals(policy, shadowOf(activity).getNextStartedActivity().getData());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_remove_ads).getVisibility());
        activity.findViewById(R.id.layout_remove_ads).performClick();
        assertEquals(RemoveAdsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.layout_report_problem).performClick();
        Intent mail = chosen(activity);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Report a problem", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        activity.findViewById(R.id.layout_report_translate).performClick();
        assertEquals("Report a translation error", chosen(activity).getStringExtra(Intent.EXTRA_SUBJECT));
        activity.findViewById(R.id.tv_feedback).performClick();
        assertEquals("Feedback and suggestions", chosen(activity).getStringExtra(Intent.EXTRA_SUBJECT));

        activity.findViewById(R.id.layout_share_app).performClick();
        Intent share = chosen(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.milelia.voice.nonstop",
                share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.btn_back_information).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void removeAdsRowHiddenWhileAdsCannotShow() {
        // Before the policy notice was given, no ads show, so removing them is not offered.
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_remove_ads).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.line_item_remove_ads).getVisibility());
    }
}
