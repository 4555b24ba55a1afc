package com.milelia.voice.nonstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.milelia.voice.nonstop.mp3.RecorderPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PolicyActivityTest {
    private static final String MAIN = "com.milelia.voice.nonstop.MainActivity";

    private static String nextStarted(PolicyActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void policyShownOnceThenGotItOpensMain() {
        PolicyActivity first = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        assertFalse(first.isFinishing());
        assertTrue(RecorderPreference.isPolicyShown(first));

        first.findViewById(R.id.tv_link_policy).performClick();
        Intent link = shadowOf(first).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://app-policy.example/privacy", link.getDataString());

        first.findViewById(R.id.ll_got_it).performClick();
        assertEquals(MAIN, nextStarted(first));
        assertTrue(first.isFinishing());

        PolicyActivity again = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        assertEquals(MAIN, nextStarted(again));
        assertTrue(again.isFinishing());
    }

    @Test
    public void skippedWhenAllPermissionsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        assertEquals(MAIN, nextStarted(activity));
        assertTrue(activity.isFinishing());
        assertTrue(RecorderPreference.isPolicyShown(activity));
    }
}
