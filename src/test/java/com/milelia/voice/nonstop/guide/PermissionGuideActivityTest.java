package com.milelia.voice.nonstop.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.milelia.voice.nonstop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionGuideActivityTest {
    private PermissionGuideActivity open() {
        return Robolectric.buildActivity(PermissionGuideActivity.class).setup().get();
    }

    @Test
    public void nextBackAndGoToBatterySettings() {
        PermissionGuideActivity guide = open();
        TextView goTo = guide.findViewById(R.id.tv_go_to);
        View back = guide.findViewById(R.id.back_guide);
        assertEquals(2, guide.pager.getAdapter().getCount());
        assertEquals(View.INVISIBLE, back.getVisibility());

        goTo.performClick();
        assertEquals(1, guide.pager.getCurrentItem());
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(guide.getString(R.string.bo_goto_set), goTo.getText().toString());
        back.performClick();
        assertEquals(0, guide.pager.getCurrentItem());
        assertEquals(guide.getString(R.string.next), goTo.getText().toString());

        goTo.performClick();
        goTo.performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(guide).getNextStartedActivity().getAction());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void fallsBackToBatterySaverThenToTheManualGuide() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PermissionGuideActivity guide = open();
        TextView goTo = guide.findViewById(R.id.tv_go_to);
        goTo.performClick();
        goTo.performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(PermissionGuideMoreActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());

        ResolveInfo saver = new ResolveInfo();
        saver.activityInfo = new ActivityInfo();
        saver.activityInfo.packageName = "com.android.settings";
        saver.activityInfo.name = "BatterySaver";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS), saver);
        guide = open();
        goTo = guide.findViewById(R.id.tv_go_to);
        goTo.performClick();
        goTo.performClick();
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());
    }

    @Test
    public void closeFinishesAndManualGuideShowsEachMaker() {
        PermissionGuideActivity guide = open();
        guide.findViewById(R.id.finish_guide).performClick();
        assertTrue(guide.isFinishing());

        PermissionGuideMoreActivity more = Robolectric.buildActivity(PermissionGuideMoreActivity.class).setup().get();
        String huawei = ((TextView) more.findViewById(R.id.tv_guide_huawei)).getText().toString();
        String turnOn = "\"" + more.getString(R.string.app_name) + "\" " + more.getString(R.string.gd_and_turn_on).toLowerCase();
        assertTrue(huawei, huawei.contains(turnOn + "\n\n[2]") && huawei.contains(turnOn + "\n\n[3]"));
        assertFalse(huawei, huawei.contains(">  >"));
        more.findViewById(R.id.iv_back).performClick();
        assertTrue(more.isFinishing());
    }
}
