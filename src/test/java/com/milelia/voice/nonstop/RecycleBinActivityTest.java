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

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.milelia.voice.nonstop.mp3.RecorderPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.FileItem;
import unnamed.VoiceDatabase;

@RunWith(RobolectricTestRunner.class)
public class RecycleBinActivityTest {
    private File dir;

    @Before
    public void setUp() {
        dir = ListTesting.setUp();
    }

    /** A recording moved to the trash at the given time, as the list's delete does it. */
    private FileItem trashed(String name, long trashTime) {
        FileItem item = new FileItem(ListTesting.write(new File(dir, name), new byte[10], 1000));
        VoiceDatabase.getInstance(app()).addVoice(item);
        AppUtils.moveToTrash(app(), null, item);
        item.setTrashTime(trashTime);
        VoiceDatabase.getInstance(app()).updateTrashedVoice(item);
        return item;
    }

    private RecycleBinActivity start() {
        RecycleBinActivity activity = Robolectric.buildActivity(RecycleBinActivity.class).setup().get();
        idle();
        return activity;
    }

    private View row(RecycleBinActivity activity, int position) {
        return activity.adapter.getView(position, null, activity.listView);
    }

    private String title(RecycleBinActivity activity) {
        return ((TextView) activity.findViewById(R.id.total_files)).getText().toString();
    }

    private void menuAction(RecycleBinActivity activity, int position, int entry) {
        click(row(activity, position).findViewById(R.id.iv_more));
        clickInDialog(entry);
    }

    @Test
    public void listsNewestFirstAndPurgesOverTheTrashSize() {
        RecorderPreference.setFileTrashSize(app(), 2);
        FileItem oldest = trashed("a.mp3", 100);
        trashed("b.mp3", 300);
        trashed("c.mp3", 200);
        RecycleBinActivity activity = start();
        assertEquals("Recycle bin [2]", title(activity));
        assertEquals("b.mp3", ((FileItem) activity.adapter.getItem(0)).getFile().getName());
        assertEquals("c.mp3", ((FileItem) activity.adapter.getItem(1)).getFile().getName());
        assertFalse(oldest.getFile().exists());
        assertNull(VoiceDatabase.getInstance(app()).findVoiceByPath(oldest.getPath()));
    }

    @Test
    public void tapPreviewsTheRecording() {
        FileItem item = trashed("a.mp3", 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.getFile().getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        RecycleBinActivity activity = start();
        click(row(activity, 0).findViewById(R.id.ln_item));
        assertEquals(View.VISIBLE, activity.controlLayout.getVisibility());
        assertEquals("a.mp3", activity.songNameView.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_note).getVisibility());
        assertTrue(activity.player.isPlaying());
    }

    @Test
    public void restoreUsesARecycleNameWhenTheNameIsTaken() {
        trashed("a.mp3", 100);
        ListTesting.write(new File(dir, "a.mp3"), new byte[5], 2000);
        RecycleBinActivity activity = start();
        menuAction(activity, 0, R.id.ln_restore);
        clickInDialog(R.id.btn_ok);
        File restored = new File(dir, "Recycle_1_a.mp3");
        assertTrue(restored.exists());
        assertEquals(0, activity.adapter.getCount());
        assertEquals(0, VoiceDatabase.getInstance(app()).getMovedVoices().size());
        FileItem row = VoiceDatabase.getInstance(app()).findVoiceByPath(restored.getPath());
        assertNotNull(row);
        assertEquals("", row.getOriginalFolder());
    }

    @Test
    public void deleteRemovesTheRecordingForGood() {
        FileItem item = trashed("a.mp3", 100);
        RecycleBinActivity activity = start();
        menuAction(activity, 0, R.id.ln_delete);
        clickInDialog(R.id.btn_ok);
        assertFalse(item.getFile().exists());
        assertNull(VoiceDatabase.getInstance(app()).findVoiceByPath(item.getPath()));
        assertEquals("Recycle bin [0]", title(activity));
    }

    @Test
    public void emptyTheTrashDeletesEveryRecording() {
        FileItem a = trashed("a.mp3", 100);
        FileItem b = trashed("b.mp3", 200);
        RecycleBinActivity activity = start();
        click(activity, R.id.btn_clear_all);
        clickInDialog(R.id.tv_ok);
        assertFalse(a.getFile().exists());
        assertFalse(b.getFile().exists());
        assertEquals(0, VoiceDatabase.getInstance(app()).getMovedVoices().size());
        assertEquals(0, activity.listView.getAdapter().getCount());
        assertEquals("Recycle bin [0]", title(activity));
    }

    @Test
    public void detailsShowWhenTheRecordingWasTrashed() {
        long trashTime = 1700000000000L;
        FileItem item = trashed("a.mp3", trashTime);
        RecycleBinActivity activity = start();
        menuAction(activity, 0, R.id.ln_detail);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView deleted = dialog.findViewById(R.id.dialog_detail_time_delete);
        assertEquals(View.VISIBLE, deleted.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.title_delete_time).getVisibility());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault()).format(new Date(trashTime)),
                deleted.getText().toString());
        assertEquals(item.getFile().getPath(),
                ((TextView) dialog.findViewById(R.id.dialog_detail_location)).getText().toString());
    }
}
