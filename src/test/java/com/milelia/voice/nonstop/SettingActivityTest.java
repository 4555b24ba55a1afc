package com.milelia.voice.nonstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milelia.voice.nonstop.guide.PermissionGuideActivity;
import com.milelia.voice.nonstop.mp3.RecorderPreference;
import com.milelia.voice.nonstop.treeview.TreeViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import unnamed.NameUtil;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
    private final SettingActivity settings = controller.get();

    /** Clicks a settings row and returns the screen it asked for. */
    private Intent open(int row) {
        settings.findViewById(row).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    private void pick(String label) {
        ListView list = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(label)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    /** The service intent of the next recording, as the main screen starts it. */
    private Intent record(String expectedName) {
        String path = NameUtil.createNewFile(RuntimeEnvironment.getApplication());
        assertTrue(path, path.endsWith(expectedName));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void pickedFolderAndRateAreWhereTheNextRecordingGoes() {
        Intent picker = open(R.id.ll_setting_folder);
        assertEquals(TreeViewActivity.class.getName(), picker.getComponent().getClassName());
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Talks");
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("location path", folder.getPath()));
        String recordFolder = folder.getPath() + "/" + settings.getString(R.string.file_path);
        assertEquals(recordFolder, ((TextView) settings.findViewById(R.id.tv_setting_folder)).getText().toString());

        RecorderPreference.setSampleRateSupported(settings, 11025, false);
        settings.findViewById(R.id.ll_setting_sample_rate).performClick();
        assertEquals(3, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getCount());
        pick("22050 Hz");
        assertEquals("22050 Hz", ((TextView) settings.findViewById(R.id.tv_setting_sample_rate)).getText().toString());

        RecorderPreference.setPrefixFile(settings, false);
        Intent service = record(".mp3");
        assertTrue(service.getStringExtra("path").startsWith(recordFolder + "/"));
        assertEquals(22050, service.getIntExtra("sample_rate", 0));
    }

    @Test
    public void prefixChosenInNamingNamesTheNextRecording() {
        Intent naming = open(R.id.ll_setting_naming);
        PrefixNameActivity screen = Robolectric.buildActivity(PrefixNameActivity.class, naming).setup().get();
        ((RadioGroup) screen.findViewById(R.id.rad_group_prefix_name)).check(R.id.rad_button_prefix);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_prefix_name)).setText("lesson");
        dialog.findViewById(R.id.btn_ok).performClick();
        screen.onBackPressed();
        shadowOf(settings).receiveResult(naming, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("lesson", ((TextView) settings.findViewById(R.id.tv_setting_naming)).getText().toString());

        RecorderPreference.setRecordLocation(settings, RuntimeEnvironment.getApplication().getFilesDir().getPath());
        record("/lesson_1.mp3");
    }

    @Test
    public void gainSetOnItsScreenIsShownAndRead() {
        Intent gainIntent = open(R.id.ll_setting_gain);
        MicroAudjustActivity gain = Robolectric.buildActivity(MicroAudjustActivity.class, gainIntent).setup().get();
        ((RadioGroup) gain.findViewById(R.id.rad_group_micro_audjust)).check(R.id.rad_button_handle);
        ((SeekBar) gain.findViewById(R.id.progress_seekbar_micro_audjust)).setProgress(6);
        controller.pause().resume();
        assertEquals("6", ((TextView) settings.findViewById(R.id.tv_setting_gain)).getText().toString());
        assertEquals(6, RecorderPreference.getDbgain(settings));
    }

    @Test
    public void switchesTrashSizeAndBatteryGuide() {
        settings.findViewById(R.id.cb_setting_keep_screen).performClick();
        assertTrue(RecorderPreference.isKeepScreenAlwaysOn(settings));
        settings.findViewById(R.id.cb_setting_trash).performClick();
        assertFalse(RecorderPreference.isTrashFunctionEnabled(settings));
        settings.findViewById(R.id.ll_setting_trash_size).performClick();
        pick("50");
        assertEquals(50, RecorderPreference.getFileTrashSize(settings));
        assertEquals(PermissionGuideActivity.class.getName(),
                open(R.id.ll_setting_battery).getComponent().getClassName());
    }

    @Test
    public void rateChangedFromTheMainScreensSettingsShowsThere() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        main.get().findViewById(R.id.toolbar_bt_setting).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        SettingActivity fromMain = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        main.pause();
        fromMain.findViewById(R.id.ll_setting_sample_rate).performClick();
        pick("16000 Hz");
        fromMain.findViewById(R.id.iv_setting_back).performClick();
        assertTrue(fromMain.isFinishing());
        main.resume();
        assertTrue(((TextView) main.get().findViewById(R.id.tv_config_info)).getText().toString().endsWith("| 16000Hz"));
    }
}
