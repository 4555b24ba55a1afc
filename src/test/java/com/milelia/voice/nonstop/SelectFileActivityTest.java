package com.milelia.voice.nonstop;

import static com.milelia.voice.nonstop.PlaylistTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.milelia.voice.nonstop.mp3.RecorderPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.FileItem;
import unnamed.Playlist;

@RunWith(RobolectricTestRunner.class)
public class SelectFileActivityTest {
    private Playlist playlist;
    private SelectFileActivity activity;

    @Before
    public void setUp() {
        PlaylistTesting.setUp();
        playlist = playlist("Work", 5, record("alpha.mp3", 30, 300));
        record("beta.mp3", 10, 100);
        record("gamma.mp3", 20, 200);
        activity = start(SelectFileActivity.class, new Intent().putExtra("PARAM_PLAYLIST_ID", playlist.getId()));
    }

    private ListView list() {
        return activity.findViewById(R.id.listview_file);
    }

    private List<String> shown() {
        ArrayList<FileItem> items = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            items.add((FileItem) list().getAdapter().getItem(i));
        }
        return names(items);
    }

    private View sortOption(int id) {
        activity.findViewById(R.id.iv_bt_sort).performClick();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        return popup.getContentView().findViewById(id);
    }

    @Test
    public void picksFilesNotYetInThePlaylistAndSaves() {
        assertEquals(Arrays.asList("gamma.mp3", "beta.mp3"), shown());
        activity.findViewById(R.id.iv_save).performClick();
        assertEquals(activity.getString(R.string.notification_choose_file), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.edt_seach)).setText("BET");
        assertEquals(InputType.TYPE_CLASS_TEXT,
                ((EditText) activity.findViewById(R.id.edt_seach)).getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals(Arrays.asList("beta.mp3"), shown());
        list().getAdapter().getView(0, null, list()).performClick();
        assertEquals("[1]", ((TextView) activity.findViewById(R.id.tv_count)).getText().toString());
        activity.findViewById(R.id.image_delete_search).performClick();
        assertEquals(2, shown().size());
        activity.findViewById(R.id.iv_save).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList("beta.mp3"), names(SelectFileActivity.getSelectedFiles()));
    }

    @Test
    public void sortChoicesAreSavedAndTicked() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record("beta.mp3", 10, 100).getPath()),
                new ShadowMediaPlayer.MediaInfo(9000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record("gamma.mp3", 20, 200).getPath()),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        sortOption(R.id.layout_sort_by_size).performClick();
        sortOption(R.id.layout_sort_ascending).performClick();
        assertEquals(Arrays.asList("beta.mp3", "gamma.mp3"), shown());
        assertEquals(4, RecorderPreference.getSortTypeAdd2Playlist(activity));
        assertTrue(RecorderPreference.isSortAscendingAdd2Playlist(activity));
        sortOption(R.id.layout_sort_by_duration).performClick();
        assertEquals(View.VISIBLE, sortOption(R.id.image_sort_by_duration).getVisibility());
        assertEquals(Arrays.asList("gamma.mp3", "beta.mp3"), shown());
        sortOption(R.id.layout_sort_descending).performClick();
        assertEquals(Arrays.asList("beta.mp3", "gamma.mp3"), shown());
    }
}
