package com.milelia.voice.nonstop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.milelia.voice.nonstop.mp3.RecorderPreference;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import unnamed.Config;
import unnamed.VoiceDatabase;

/** Shared steps of the list, recycle bin and split tests: recordings in the record folder, clicks. */
public class ListTesting {
    /** The application of the running test (each test has its own). */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh database; background tasks run at once, their results on the next idle. */
    public static File setUp() {
        VoiceDatabase.instance = null;
        Config.splitMode = false;
        Config.splitFiles = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File dir = new File(RecorderPreference.getRecordLocation(app()));
        dir.mkdirs();
        return dir;
    }

    public static File write(File file, byte[] data, long modified) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        file.setLastModified(modified);
        return file;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    /** Clicks a view of the dialog shown last and returns that dialog. */
    public static Dialog clickInDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.findViewById(id));
        return dialog;
    }

    /** How many of this process's open files are the given one. */
    public static long openCount(File f) throws Exception {
        Path real = f.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }
}
