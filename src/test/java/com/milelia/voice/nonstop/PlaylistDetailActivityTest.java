package com.milelia.voice.nonstop;

import static com.milelia.voice.nonstop.PlaylistTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import unnamed.FileItem;
import unnamed.Playlist;

@RunWith(RobolectricTestRunner.class)
public class PlaylistDetailActivityTest {
    private Playlist playlist;
    private File a;
    private File b;
    private File c;

    @Before
    public void setUp() {
        PlaylistTesting.setUp();
        a = record("alpha.mp3", 30, 300);
        b = record("beta.mp3", 10, 100);
        c = record("gamma.mp3", 20, 200);
        playlist = playlist("Work", 5, a, b, c);
    }

    private PlaylistDetailActivity open() {
        return start(PlaylistDetailActivity.class, new Intent().putExtra("PARAM_PLAYLIST", stored(playlist.getId())));
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.listview_file);
    }

    /** Names of the rows as shown. */
    private static List<String> shown(Activity activity) {
        RecyclerView list = list(activity);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void itemMenu(Activity activity, int row, int entry) {
        list(activity).getChildAt(row).findViewById(R.id.iv_menu).performClick();
        dialog().findViewById(entry).performClick();
        idle();
    }

    @Test
    public void rowsWhoseFileIsGoneAreRemoved() {
        assertTrue(b.delete());
        PlaylistDetailActivity activity = open();
        assertEquals(Arrays.asList("alpha.mp3", "gamma.mp3"), shown(activity));
        assertEquals(Arrays.asList("alpha.mp3", "gamma.mp3"), names(playlist.getId()));
    }

    @Test
    public void searchFiltersByNameAndClears() {
        PlaylistDetailActivity activity = open();
        click(activity, R.id.btn_search_top_bar);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_search).getVisibility());
        ((EditText) activity.findViewById(R.id.edt_seach)).setText(" ETA");
        idle();
        assertEquals(Arrays.asList("beta.mp3"), shown(activity));
        assertEquals(InputType.TYPE_CLASS_TEXT,
                ((EditText) activity.findViewById(R.id.edt_seach)).getInputType() & InputType.TYPE_MASK_CLASS);
        click(activity, R.id.image_delete_search);
        assertEquals(3, shown(activity).size());
    }

    @Test
    public void sortModesAreShownAndSaved() {
        PlaylistDetailActivity activity = open();
        assertEquals(Arrays.asList("alpha.mp3", "beta.mp3", "gamma.mp3"), shown(activity));
        click(activity, R.id.image_menu);
        click(activity, R.id.layout_sort_by_size);
        assertEquals(Arrays.asList("beta.mp3", "gamma.mp3", "alpha.mp3"), shown(activity));
        click(activity, R.id.image_menu);
        click(activity, R.id.layout_sort_descending);
        assertEquals(Arrays.asList("alpha.mp3", "gamma.mp3", "beta.mp3"), shown(activity));
        assertEquals(-2, stored(playlist.getId()).getSortOrder());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_sort_by_size).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_sort_descending).getVisibility());
        click(activity, R.id.image_menu);
        click(activity, R.id.layout_sort_by_date);
        assertEquals(Arrays.asList("alpha.mp3", "gamma.mp3", "beta.mp3"), shown(activity));
        assertEquals(-3, stored(playlist.getId()).getSortOrder());
    }

    @Test
    public void dragInManualOrderIsSaved() throws InterruptedException {
        PlaylistDetailActivity activity = open();
        drag(list(activity), 0, 2);
        assertEquals(Arrays.asList("beta.mp3", "gamma.mp3", "alpha.mp3"), shown(activity));
        for (int i = 0; i < 250 && !names(playlist.getId()).equals(shown(activity)); i++) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("beta.mp3", "gamma.mp3", "alpha.mp3"), names(playlist.getId()));
        // A search and its clearing keep the new order.
        ((EditText) activity.findViewById(R.id.edt_seach)).setText("a");
        ((EditText) activity.findViewById(R.id.edt_seach)).setText("");
        idle();
        assertEquals(Arrays.asList("beta.mp3", "gamma.mp3", "alpha.mp3"), shown(activity));
    }

    /** Presses the drag handle of one row and moves it down by whole rows. */
    private static void drag(RecyclerView list, int from, int rows) {
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.iv_drag);
        assertEquals(View.VISIBLE, handle.getVisibility());
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        int steps = rows * 4 + 2;
        for (int i = 1; i <= steps; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y + i * row.getHeight() / 4f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + steps * 20 + 20, MotionEvent.ACTION_UP, x, y + steps * row.getHeight() / 4f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void rowPlaysTheShownList() {
        PlaylistDetailActivity activity = open();
        list(activity).getChildAt(1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("INTENT_PARAM_PLAY_FILE_INDEX", -1));
        assertEquals(Arrays.asList("alpha.mp3", "beta.mp3", "gamma.mp3"), names(PlayerActivity.playlist));
    }

    @Test
    public void reloadAfterThePlayerEmptiesTheListWhenAllFilesAreGone() {
        ActivityController<PlaylistDetailActivity> screen = Robolectric.buildActivity(PlaylistDetailActivity.class,
                new Intent(app(), PlaylistDetailActivity.class).putExtra("PARAM_PLAYLIST", stored(playlist.getId()))).setup();
        idle();
        list(screen.get()).getChildAt(1).performClick();
        assertTrue(a.delete() && b.delete() && c.delete());
        screen.pause().resume();
        idle();
        assertEquals(0, list(screen.get()).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.tv_no_file).getVisibility());
    }

    @Test
    public void removeFromPlaylistAndBackReportsTheChange() {
        PlaylistDetailActivity activity = open();
        itemMenu(activity, 1, R.id.dialog_remove_from_playlist);
        assertEquals(Arrays.asList("alpha.mp3", "gamma.mp3"), shown(activity));
        assertEquals(Arrays.asList("alpha.mp3", "gamma.mp3"), names(playlist.getId()));
        assertTrue(b.exists());
        click(activity, R.id.btn_back);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void itemMenuOpensTheFileActions() {
        PlaylistDetailActivity activity = open();
        itemMenu(activity, 0, R.id.dialog_cut);
        itemMenu(activity, 0, R.id.dialog_share);
        itemMenu(activity, 0, R.id.dialog_view_ringtone);
        HashSet<String> actions = new HashSet<>();
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            actions.add(next.getAction());
        }
        assertEquals(new HashSet<>(Arrays.asList(Intent.ACTION_EDIT, Intent.ACTION_CHOOSER)), actions);
        // Write-settings is granted on the host, so the file goes to the media index as ringtone.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(a.getAbsolutePath()));
        itemMenu(activity, 0, R.id.dialog_view_detail);
        assertTrue(dialog().isShowing());
        itemMenu(activity, 0, R.id.dialog_rename);
        assertTrue(dialog().isShowing());
        itemMenu(activity, 0, R.id.dialog_delete);
        assertTrue(dialog().isShowing());
    }

    @Test
    public void addsTheFilesPickedInSelectFile() {
        File d = record("delta.mp3", 5, 50);
        PlaylistDetailActivity activity = open();
        click(activity, R.id.bt_add);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(playlist.getId(), pick.getIntExtra("PARAM_PLAYLIST_ID", 0));
        SelectFileActivity.getSelectedFiles().clear();
        SelectFileActivity.getSelectedFiles().add(new FileItem(d));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
        idle();
        assertEquals(Arrays.asList("alpha.mp3", "beta.mp3", "gamma.mp3", "delta.mp3"), shown(activity));
        assertEquals(Arrays.asList("alpha.mp3", "beta.mp3", "gamma.mp3", "delta.mp3"), names(playlist.getId()));
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(SelectFileActivity.getSelectedFiles().isEmpty());
    }
}
