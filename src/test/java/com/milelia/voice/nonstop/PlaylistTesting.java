package com.milelia.voice.nonstop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.milelia.voice.nonstop.mp3.RecorderPreference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.FileItem;
import unnamed.Playlist;
import unnamed.VoiceDatabase;

/** Shared steps of the playlist tests: recordings in the record folder, playlists, loopers. */
public class PlaylistTesting {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh database, and AsyncTasks that run their background part at once. */
    public static void setUp() {
        VoiceDatabase.instance = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static VoiceDatabase db() {
        return VoiceDatabase.getInstance(app());
    }

    /** A plain file of the given size in the record folder, modified at the given second. */
    public static File record(String name, int size, long modifiedSec) {
        File file = new File(RecorderPreference.getRecordLocation(app()), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        file.setLastModified(modifiedSec * 1000);
        return file;
    }

    /** A playlist holding the files in this order (orders 1, 2, ...). */
    public static Playlist playlist(String name, int sort, File... files) {
        Playlist playlist = new Playlist();
        playlist.setName(name);
        playlist.setSortOrder(sort);
        playlist.setId(db().insertPlaylist(playlist));
        for (File file : files) {
            db().addVoiceToPlaylist(playlist.getId(), file.getPath());
        }
        return playlist;
    }

    public static Playlist stored(int id) {
        for (Playlist playlist : db().getPlaylists()) {
            if (playlist.getId() == id) {
                return playlist;
            }
        }
        return null;
    }

    /** Names of the playlist's files in their stored order. */
    public static ArrayList<String> names(int playlistId) {
        ArrayList<FileItem> items = db().getPlaylistVoices(playlistId);
        items.sort((a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
        return names(items);
    }

    /** The playlist's entries with the orders 0, 1, ... set in the given name order. */
    public static ArrayList<FileItem> ordered(int playlistId, String... names) {
        ArrayList<FileItem> items = db().getPlaylistVoices(playlistId);
        for (FileItem item : items) {
            item.setOrder(Arrays.asList(names).indexOf(item.getFile().getName()));
        }
        return items;
    }

    public static ArrayList<String> names(ArrayList<FileItem> items) {
        ArrayList<String> names = new ArrayList<>();
        for (FileItem item : items) {
            names.add(item.getFile().getName());
        }
        return names;
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent.setClass(app(), type)).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types the name into the shown name dialog and presses OK. */
    public static void enterName(String name) {
        Dialog dialog = dialog();
        ((TextView) dialog.findViewById(R.id.edt_name)).setText(name);
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
    }
}
