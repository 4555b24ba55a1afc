package com.milelia.voice.nonstop;

import static com.milelia.voice.nonstop.PlaylistTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import unnamed.Playlist;

@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {
    private Playlist work;
    private File a;
    private File b;

    @Before
    public void setUp() {
        PlaylistTesting.setUp();
        a = record("a.mp3", 10, 100);
        b = record("b.mp3", 20, 200);
        work = playlist("Work", 5, a, b);
        playlist("Empty", 5);
    }

    private View row(PlaylistActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lv_list);
        return list.getAdapter().getView(position, null, list);
    }

    private static int textClass() {
        return ((TextView) dialog().findViewById(R.id.edt_name)).getInputType() & InputType.TYPE_MASK_CLASS;
    }

    private void menu(PlaylistActivity activity, int position, int entry) {
        row(activity, position).findViewById(R.id.iv_menu).performClick();
        dialog().findViewById(entry).performClick();
    }

    @Test
    public void listsPlaylistsByNameWithFileCounts() {
        PlaylistActivity activity = start(PlaylistActivity.class, new Intent());
        assertEquals(2, ((ListView) activity.findViewById(R.id.lv_list)).getAdapter().getCount());
        assertEquals("Empty", ((TextView) row(activity, 0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("0 recordings", ((TextView) row(activity, 0).findViewById(R.id.tv_count)).getText().toString());
        assertEquals("2 recordings", ((TextView) row(activity, 1).findViewById(R.id.tv_count)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_status).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fl_progress_loading).getVisibility());
    }

    @Test
    public void createRefusesEmptyAndDuplicateNames() {
        PlaylistActivity activity = start(PlaylistActivity.class, new Intent());
        activity.findViewById(R.id.bt_add).performClick();
        TextView error = dialog().findViewById(R.id.tv_err_msg);
        assertEquals(InputType.TYPE_CLASS_TEXT, textClass());
        enterName("   ");
        assertEquals(activity.getString(R.string.msg_name_empty), error.getText().toString());
        enterName(" work ");
        assertEquals(activity.getString(R.string.msg_name_exist), error.getText().toString());
        enterName(" Songs ");
        assertFalse(dialog().isShowing());
        assertEquals(3, db().getPlaylists().size());
        assertEquals("Songs", db().getPlaylists().get(1).getName());
        assertEquals(3, ((ListView) activity.findViewById(R.id.lv_list)).getAdapter().getCount());
    }

    @Test
    public void rowOpensTheDetailScreenWithThePlaylist() {
        PlaylistActivity activity = start(PlaylistActivity.class, new Intent());
        row(activity, 1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaylistDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(work.getId(), ((Playlist) next.getSerializableExtra("PARAM_PLAYLIST")).getId());
    }

    @Test
    public void renameChecksTheNameAndSavesIt() {
        PlaylistActivity activity = start(PlaylistActivity.class, new Intent());
        menu(activity, 1, R.id.dialog_rename);
        assertEquals(InputType.TYPE_CLASS_TEXT, textClass());
        enterName("empty");
        assertEquals(activity.getString(R.string.msg_name_exist), ((TextView) dialog().findViewById(R.id.tv_err_msg)).getText().toString());
        ((TextView) dialog().findViewById(R.id.edt_name)).setText("Office");
        dialog().findViewById(R.id.btn_ok).performClick();
        // The database write is done; the shown playlist changes only on the main thread.
        assertEquals("Work", ((TextView) row(activity, 1).findViewById(R.id.tv_name)).getText().toString());
        idle();
        assertEquals("Office", stored(work.getId()).getName());
        assertEquals("Office", ((TextView) row(activity, 1).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void reloadWithNoPlaylistsLeftEmptiesTheList() {
        PlaylistActivity activity = start(PlaylistActivity.class, new Intent());
        for (Playlist playlist : db().getPlaylists()) {
            db().deletePlaylist(playlist.getId());
        }
        activity.onActivityResult(100, Activity.RESULT_OK, null);
        idle();
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_status).getVisibility());
    }

    @Test
    public void deleteRemovesThePlaylistAndItsEntries() {
        PlaylistActivity activity = start(PlaylistActivity.class, new Intent());
        menu(activity, 1, R.id.dialog_delete);
        dialog().findViewById(R.id.btn_ok).performClick();
        idle();
        assertNull(stored(work.getId()));
        assertEquals(0, db().countPlaylistVoices(work.getId()));
        assertEquals(1, ((ListView) activity.findViewById(R.id.lv_list)).getAdapter().getCount());
    }

    @Test
    public void playKeepsTheManualOrderAndDropsMissingFiles() {
        File c = record("c.mp3", 5, 300);
        db().addVoiceToPlaylist(work.getId(), c.getPath());
        db().addVoiceToPlaylist(work.getId(), new File(c.getParent(), "gone.mp3").getPath());
        // The manual order is c, b, a: the reverse of the names and dates.
        db().updatePlaylistOrder(ordered(work.getId(), "c.mp3", "b.mp3", "a.mp3", "gone.mp3"));
        PlaylistActivity activity = start(PlaylistActivity.class, new Intent());
        menu(activity, 1, R.id.dialog_play);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Arrays.asList("c.mp3", "b.mp3", "a.mp3"), names(PlayerActivity.playlist));
    }

    @Test
    public void playIsHiddenForAnEmptyPlaylist() {
        PlaylistActivity activity = start(PlaylistActivity.class, new Intent());
        row(activity, 0).findViewById(R.id.iv_menu).performClick();
        assertEquals(View.GONE, dialog().findViewById(R.id.dialog_play).getVisibility());
    }
}
