package unnamed;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.milelia.voice.nonstop.R;
import com.milelia.voice.nonstop.base.BaseRecorderService;
import com.milelia.voice.nonstop.progressbar.CircleProgress;
import com.milelia.voice.nonstop.mp3.RecorderPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Static helpers for recording files: names, durations, the recordings list and the media index.
 */
public class FileNameUtils {
    /** Characters no file name may hold. */
    private static final String ILLEGAL_CHARS = "/\\:*?\"<>|";
    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".wav", ".m4a", ".aac", ".ogg", ".amr"};

    public static boolean isBlank(String name) {
        return name == null || name.trim().isEmpty();
    }

    /** True when the text can't be a file name: blank, "." or "..", or holding / \ : * ? " < > | or a control character. */
    public static boolean isInvalidName(String name) {
        if (isBlank(name) || name.trim().equals(".") || name.trim().equals("..")) {
            return true;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 32 || ILLEGAL_CHARS.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** A typed name made fit for a file: illegal and control characters dropped, ends trimmed. */
    public static String sanitize(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c >= 32 && ILLEGAL_CHARS.indexOf(c) < 0) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    /**
     * Renames parentDir/oldFileName to parentDir/newBaseName + extension. Returns 0 when renamed,
     * 1 when the name can't be used, 2 when the name is unchanged (the file stays as saved),
     * 3 when the rename failed and 4 when a file of that name exists.
     */
    public static int renameFile(Context context, String parentDir, String oldFileName, String newBaseName, String extension) {
        if (isInvalidName(newBaseName)) {
            return 1;
        }
        String newFileName = newBaseName + extension;
        if (newFileName.equals(oldFileName)) {
            return 2;
        }
        File target = new File(parentDir, newFileName);
        if (target.exists()) {
            return 4;
        }
        if (!new File(parentDir, oldFileName).renameTo(target)) {
            return 3;
        }
        return 0;
    }

    /** Asks the media scanner to index the file at path (or drop it when it is gone). */
    public static void scanMedia(Context context, String path) {
        if (path == null) {
            return;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    /** The duration in ms, 0 when the file can't be read. */
    public static long getDuration(String path) {
        if (path == null || !new File(path).exists()) {
            return 0;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            return Math.max(0, player.getDuration());
        } catch (Exception e) {
            return 0;
        } finally {
            player.release();
        }
    }

    public static long getDurationSeconds(String path) {
        return getDuration(path) / 1000;
    }

    /** The duration as a clock, e.g. "01:15". */
    public static String getDurationString(String path) {
        return AppUtils.formatDuration((int) getDurationSeconds(path));
    }

    /**
     * The recordings to list: those the database knows that are still on disk and not in the
     * trash, and the audio files in the record folder. Files found in the folder for the first
     * time are added to the database.
     */
    public static ArrayList<FileItem> getRecordedFiles(Context context) {
        VoiceDatabase db = VoiceDatabase.getInstance(context);
        db.loadVoices();
        ArrayList<FileItem> result = new ArrayList<>(db.getVoices());
        File[] files = new File(RecorderPreference.getRecordLocation(context)).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && isAudioFile(file.getName())) {
                    FileItem item = new FileItem(file);
                    if (!result.contains(item)) {
                        db.addVoice(item);
                        result.add(item);
                    }
                }
            }
        }
        return result;
    }

    private static boolean isAudioFile(String name) {
        String lower = name.toLowerCase(Locale.US);
        for (String ext : AUDIO_EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the file the phone ringtone: the media index marks it as a ringtone and the system
     * default points to it. The caller has already been granted the write-settings permission.
     */
    public static void setRingtone(final Context context, File file, final int duration) {
        final Context app = context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        MediaScannerConnection.scanFile(app, new String[]{file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        boolean ok = false;
                        if (uri != null) {
                            try {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && duration > 0) {
                                    values.put(MediaStore.Audio.Media.DURATION, duration);
                                }
                                app.getContentResolver().update(uri, values, null, null);
                                RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, uri);
                                ok = true;
                            } catch (Exception e) {
                                AppUtils.logException(e);
                            }
                        }
                        final int message = ok ? R.string.core_ringtone_set : R.string.core_ringtone_not_set;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.showToast(app, message);
                            }
                        });
                    }
                });
    }

    /** Forgets a deleted file as the last recording the main screen offers. */
    public static void removeRecentEntry(Context context, String path) {
        FileItem recent = NameUtil.currentFile;
        if (recent != null && path != null && path.equals(recent.getPath())) {
            NameUtil.currentFile = null;
        }
    }

    /**
     * Shows the ring while a recording runs: it fills once a minute with the recording's seconds
     * and hides itself when the recording ends (or the screen goes away).
     */
    public static void showRecordingProgress(Context context, final CircleProgress progress) {
        progress.setVisibility(View.VISIBLE);
        progress.post(new Runnable() {
            @Override
            public void run() {
                if (!BaseRecorderService.isCurrentlyRecording()) {
                    progress.setVisibility(View.GONE);
                    return;
                }
                progress.setProgress((int) (BaseRecorderService.currentDurationSeconds() % 60 * progress.getMax() / 60));
                progress.postDelayed(this, 1000);
            }
        });
    }

    public static void showMessageDialog(Context context, int titleRes, int messageRes) {
        showMessageDialog(context, context.getString(titleRes), context.getString(messageRes));
    }

    /** A dialog with a title, a message and an OK button. */
    public static void showMessageDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
