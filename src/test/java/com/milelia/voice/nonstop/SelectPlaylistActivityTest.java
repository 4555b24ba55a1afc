package com.milelia.voice.nonstop;

import static com.milelia.voice.nonstop.PlaylistTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.InputType;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import unnamed.Playlist;

@RunWith(RobolectricTestRunner.class)
public class SelectPlaylistActivityTest {
    private File memo;
    private Playlist home;
    private Playlist work;
    private SelectPlaylistActivity activity;

    @Before
    public void setUp() {
        PlaylistTesting.setUp();
        memo = record("memo.mp3", 10, 100);
        playlist("Done", 5, memo);
        home = playlist("Home", 5);
        work = playlist("Work", 5);
        activity = start(SelectPlaylistActivity.class, new Intent().putExtra("PARAM_VOICE_PATH", memo.getPath()));
    }

    private ListView list() {
        return activity.findViewById(R.id.lv_list);
    }

    private void check(int position) {
        list().getAdapter().getView(position, null, list()).performClick();
    }

    @Test
    public void addsTheRecordingToTheCheckedPlaylists() {
        assertEquals(2, list().getAdapter().getCount());
        activity.findViewById(R.id.iv_save).performClick();
        assertEquals(activity.getString(R.string.msg_add_at_least_one_playlist), ShadowToast.getTextOfLatestToast());
        check(1);
        activity.findViewById(R.id.iv_save).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(db().isVoiceInPlaylist(work.getId(), memo.getPath()));
        assertFalse(db().isVoiceInPlaylist(home.getId(), memo.getPath()));
    }

    @Test
    public void addsToANewPlaylist() {
        activity.findViewById(R.id.bt_add).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT,
                ((TextView) dialog().findViewById(R.id.edt_name)).getInputType() & InputType.TYPE_MASK_CLASS);
        enterName("done");
        assertEquals(activity.getString(R.string.msg_name_exist),
                ((TextView) dialog().findViewById(R.id.tv_err_msg)).getText().toString());
        enterName("Trip");
        assertEquals(3, list().getAdapter().getCount());
        check(2);
        activity.findViewById(R.id.iv_save).performClick();
        Playlist trip = db().getPlaylists().get(2);
        assertEquals("Trip", trip.getName());
        assertTrue(db().isVoiceInPlaylist(trip.getId(), memo.getPath()));
    }
}
