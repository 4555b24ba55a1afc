package com.milelia.voice.nonstop;

import static com.milelia.voice.nonstop.ListTesting.app;
import static com.milelia.voice.nonstop.ListTesting.click;
import static com.milelia.voice.nonstop.ListTesting.clickInDialog;
import static com.milelia.voice.nonstop.ListTesting.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.milelia.voice.nonstop.base.BaseRecorderService;
import com.milelia.voice.nonstop.cutter.RingtoneEditActivity;
import com.milelia.voice.nonstop.mp3.RecorderPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import unnamed.AdUtils;
import unnamed.FileItem;
import unnamed.VoiceDatabase;

@RunWith(RobolectricTestRunner.class)
public class ListFileActivityTest {
    private File dir;

    @Before
    public void setUp() {
        dir = ListTesting.setUp();
    }

    private File rec(String name, int size, long modified) {
        return ListTesting.write(new File(dir, name), new byte[size], modified);
    }

    private ListFileActivity start() {
        ListFileActivity activity = Robolectric.buildActivity(ListFileActivity.class).setup().get();
        idle();
        return activity;
    }

    private String title(ListFileActivity activity) {
        return ((TextView) activity.findViewById(R.id.total_files)).getText().toString();
    }

    private String name(ListFileActivity activity, int position) {
        return ((FileItem) activity.adapter.getItem(position)).getFile().getName();
    }

    private View row(ListFileActivity activity, int position) {
        return activity.adapter.getView(position, null, activity.listView);
    }

    /** Opens the item dialog from the row's more icon and taps one of its entries. */
    private void itemAction(ListFileActivity activity, int position, int entry) {
        click(row(activity, position).findViewById(R.id.iv_more));
        clickInDialog(entry);
    }

    private Intent nextStarted(ListFileActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheRecordingsWithTheirCountOrTheEmptyText() {
        ListFileActivity empty = start();
        assertEquals("List [0]", title(empty));
        TextView noFile = empty.findViewById(R.id.tv_no_file);
        assertEquals(View.VISIBLE, noFile.getVisibility());
        assertEquals(app().getString(R.string.l_no_file), noFile.getText().toString());

        rec("a.mp3", 10, 1000);
        rec("b.mp3", 10, 2000);
        ListFileActivity list = start();
        assertEquals("List [2]", title(list));
        assertEquals(View.GONE, list.findViewById(R.id.tv_no_file).getVisibility());
        assertEquals("b.mp3", name(list, 0));
    }

    @Test
    public void searchKeepsTheNamesHoldingTheText() {
        rec("Meeting.mp3", 10, 1000);
        rec("memo.mp3", 10, 2000);
        rec("call.mp3", 10, 3000);
        ListFileActivity activity = start();
        click(activity, R.id.btn_search_top_bar);
        ((EditText) activity.findViewById(R.id.edt_seach)).setText("  ME");
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) activity.findViewById(R.id.edt_seach)).getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals("List [2]", title(activity));
        click(activity, R.id.image_delete_search);
        assertEquals("List [3]", title(activity));
    }

    @Test
    public void sortsByNameAndSizeInEitherOrder() {
        rec("a.mp3", 300, 1000);
        rec("B.mp3", 100, 2000);
        rec("c.mp3", 200, 3000);
        ListFileActivity activity = start();
        click(activity, R.id.image_menu);
        click(activity, R.id.layout_menu_sort);
        click(activity, R.id.layout_sort_by_name);
        assertEquals("c.mp3", name(activity, 0));
        assertEquals("a.mp3", name(activity, 2));
        click(activity, R.id.image_menu);
        click(activity, R.id.layout_menu_sort);
        click(activity, R.id.layout_sort_ascending);
        assertEquals("a.mp3", name(activity, 0));
        click(activity, R.id.image_menu);
        click(activity, R.id.layout_menu_sort);
        click(activity, R.id.layout_sort_by_size);
        assertEquals("B.mp3", name(activity, 0));
        assertEquals("a.mp3", name(activity, 2));
        assertEquals(4, RecorderPreference.getSoftType(activity));
    }

    @Test
    public void renameChangesTheFileAndItsRow() {
        File old = rec("old.mp3", 10, 1000);
        ListFileActivity activity = start();
        itemAction(activity, 0, R.id.dialog_rename);
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.edt_file_name);
        assertEquals("old", input.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT, input.getInputType() & InputType.TYPE_MASK_CLASS);
        input.setText("new");
        clickInDialog(R.id.btn_ok);
        File renamed = new File(dir, "new.mp3");
        assertTrue(renamed.exists());
        assertFalse(old.exists());
        assertNotNull(VoiceDatabase.getInstance(app()).findVoiceByPath(renamed.getPath()));
        assertNull(VoiceDatabase.getInstance(app()).findVoiceByPath(old.getPath()));
        assertEquals("new.mp3", name(activity, 0));
    }

    @Test
    public void renameRefusesATakenOrEmptyName() {
        rec("a.mp3", 10, 2000);
        rec("b.mp3", 10, 1000);
        ListFileActivity activity = start();
        itemAction(activity, 0, R.id.dialog_rename);
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.edt_file_name);
        input.setText("b");
        clickInDialog(R.id.btn_ok);
        assertEquals(app().getString(R.string.title_warning_file_exist), ShadowToast.getTextOfLatestToast());
        input.setText(" ");
        clickInDialog(R.id.btn_ok);
        assertEquals(app().getString(R.string.can_not_rename), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(new File(dir, "a.mp3").exists());
    }

    @Test
    public void renamesAFileWithoutExtension() {
        File memo = rec("memo", 10, 1000);
        VoiceDatabase.getInstance(app()).addVoice(new FileItem(memo));
        ListFileActivity activity = start();
        itemAction(activity, 0, R.id.dialog_rename);
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.edt_file_name);
        assertEquals("memo", input.getText().toString());
        input.setText("memo2");
        clickInDialog(R.id.btn_ok);
        assertTrue(new File(dir, "memo2").exists());
    }

    @Test
    public void deleteMovesToTheTrashOrDeletesForGood() {
        File a = rec("a.mp3", 10, 2000);
        File b = rec("b.mp3", 10, 1000);
        ListFileActivity activity = start();
        itemAction(activity, 0, R.id.dialog_delete);
        clickInDialog(R.id.btn_ok);
        assertFalse(a.exists());
        assertTrue(new File(dir, ".trash/a.mp3").exists());
        assertEquals(1, VoiceDatabase.getInstance(app()).getMovedVoices().size());
        assertEquals("List [1]", title(activity));

        RecorderPreference.setTrashFunctionEnabled(app(), false);
        itemAction(activity, 0, R.id.dialog_delete);
        clickInDialog(R.id.btn_ok);
        assertFalse(b.exists());
        assertNull(VoiceDatabase.getInstance(app()).findVoiceByPath(b.getPath()));
        assertEquals("List [0]", title(activity));
    }

    @Test
    public void detailsShowTheFile() {
        rec("a.mp3", 2048, 1000);
        ListFileActivity activity = start();
        itemAction(activity, 0, R.id.dialog_view_detail);
        TextView size = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_detail_size);
        TextView name = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_detail_name);
        assertEquals("a.mp3", name.getText().toString());
        assertEquals(MainActivity.formatFileSize(2048), size.getText().toString());
    }

    @Test
    public void playOpensThePlayerOnTheListAtTheItem() {
        rec("a.mp3", 10, 2000);
        rec("b.mp3", 10, 1000);
        ListFileActivity activity = start();
        itemAction(activity, 1, R.id.dialog_play);
        Intent intent = nextStarted(activity);
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("INTENT_PARAM_PLAY_FILE_INDEX", -1));
        click(row(activity, 0).findViewById(R.id.ln_item));
        assertEquals(0, nextStarted(activity).getIntExtra("INTENT_PARAM_PLAY_FILE_INDEX", -1));
    }

    @Test
    public void shareSendsASmallFileAndOffersToSplitALargeOne() throws Exception {
        File large = new File(dir, "large.mp3");
        try (RandomAccessFile out = new RandomAccessFile(large, "rw")) {
            out.setLength(21L * 1024 * 1024);
        }
        large.setLastModified(2000);
        rec("small.mp3", 10, 1000);
        ListFileActivity activity = start();
        itemAction(activity, 1, R.id.dialog_share);
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        itemAction(activity, 0, R.id.dialog_share);
        assertNull(nextStarted(activity));
        clickInDialog(R.id.btn_split);
        Intent split = nextStarted(activity);
        assertEquals(SplitActivity.class.getName(), split.getComponent().getClassName());
        assertEquals(large.getAbsolutePath(), split.getStringExtra("path_split_extra"));
    }

    @Test
    public void cutOpensTheEditorOnTheFile() {
        File a = rec("a.mp3", 10, 1000);
        ListFileActivity activity = start();
        itemAction(activity, 0, R.id.dialog_cut);
        Intent intent = nextStarted(activity);
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals(RingtoneEditActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(a.getPath(), intent.getData().toString());
    }

    @Test
    public void addToPlaylistOpensThePlaylistPicker() {
        File a = rec("a.mp3", 10, 1000);
        ListFileActivity activity = start();
        itemAction(activity, 0, R.id.dialog_remove_from_playlist);
        Intent intent = nextStarted(activity);
        assertEquals(SelectPlaylistActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(a.getPath(), intent.getStringExtra("PARAM_VOICE_PATH"));
    }

    @Test
    public void selectedRecordingsAreDeletedTogether() {
        rec("a.mp3", 10, 3000);
        rec("b.mp3", 10, 2000);
        rec("c.mp3", 10, 1000);
        ListFileActivity activity = start();
        click(activity, R.id.btn_delete_top_bar);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bottom_list).getVisibility());
        click(row(activity, 0).findViewById(R.id.ln_item));
        click(row(activity, 2).findViewById(R.id.ln_item));
        click(activity, R.id.btn_ok_list);
        TextView count = ShadowDialog.getLatestDialog().findViewById(R.id.tv_number_file);
        assertEquals(" 2", count.getText().toString());
        clickInDialog(R.id.tv_ok);
        assertEquals("List [1]", title(activity));
        assertEquals("b.mp3", name(activity, 0));
        assertTrue(new File(dir, ".trash/a.mp3").exists());
        assertTrue(new File(dir, ".trash/c.mp3").exists());
        assertFalse(activity.adapter.isSelecting());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_bottom_list).getVisibility());
    }

    @Test
    public void reloadsWhenTheListChangedBroadcastComes() {
        rec("a.mp3", 10, 1000);
        ListFileActivity activity = start();
        rec("b.mp3", 10, 2000);
        ListFileActivity.sendListChanged(app());
        idle();
        assertEquals("List [2]", title(activity));
    }

    /** A device's media scanner: it finds the file and hands back its media-store address. */
    @Implements(MediaScannerConnection.class)
    public static class FindingScanner {
        static final Uri FOUND = Uri.parse("content://media/external/audio/media/7");

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types,
                MediaScannerConnection.OnScanCompletedListener callback) {
            if (callback != null) callback.onScanCompleted(paths[0], FOUND);
        }
    }

    @Test
    @Config(shadows = FindingScanner.class)
    public void setAsRingtoneAsksForTheGrantThenSetsTheFile() {
        rec("a.mp3", 10, 1000);
        ListFileActivity activity = start();
        ShadowAppOpsManager ops = shadowOf(activity.getSystemService(AppOpsManager.class));
        ops.setMode("android:write_settings", Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        itemAction(activity, 0, R.id.dialog_view_ringtone);
        Intent grant = nextStarted(activity);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.getAction());
        assertEquals("package:" + activity.getPackageName(), grant.getDataString());
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));

        ops.setMode("android:write_settings", Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        itemAction(activity, 0, R.id.dialog_view_ringtone);
        assertEquals(FindingScanner.FOUND.toString(),
                Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        assertEquals(app().getString(R.string.core_ringtone_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tabsAndMenuOpenTheRecorderThePlaylistsAndTheRecycleBin() {
        ListFileActivity activity = start();
        click(activity, R.id.image_menu);
        click(activity, R.id.layout_menu_recycle);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_menu_option).getVisibility());
        RecycleBinActivity bin = Robolectric.buildActivity(RecycleBinActivity.class, nextStarted(activity)).setup().get();
        assertEquals("Recycle bin [0]", ((TextView) bin.findViewById(R.id.total_files)).getText().toString());

        click(activity, R.id.btn_tab_recorder);
        Intent main = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        click(activity, R.id.tab_setting);
        assertEquals(PlaylistActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void removeAdsEntryAndTheFourthVisitsPromptOpenThePurchaseScreen() {
        RecorderPreference.setPolicyShown(app(), true);
        AdUtils.lastCheckTime = 0;
        ListFileActivity activity = null;
        for (int visit = 1; visit <= 5; visit++) {
            activity = start();
            assertEquals(visit < 4 ? 0 : 1, ShadowDialog.getShownDialogs().size());
            if (visit == 4) {
                clickInDialog(R.id.btn_ok);
                assertEquals(RemoveAdsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
            }
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_remove_ads).getVisibility());
        click(activity, R.id.tv_remove_ads);
        assertEquals(RemoveAdsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void circleShowsWhileARecordingRuns() {
        FakeMic.install();
        BaseRecorderService.startRecording(app(), new File(dir, "now.mp3").getPath(), 0, 16000, 1);
        ServiceController<BaseRecorderService> service = Robolectric.buildService(BaseRecorderService.class,
                shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        View circle = start().findViewById(R.id.circle_progress_new);
        assertEquals(View.VISIBLE, circle.getVisibility());
        BaseRecorderService.requestStop(true);
        FakeMic.waitFor(() -> !service.get().recordingThread.isAlive());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        service.destroy();
        assertEquals(View.GONE, circle.getVisibility());
    }
}
