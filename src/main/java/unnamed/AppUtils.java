package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.milelia.voice.nonstop.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Static helpers shared by the screens and services.
 */
public class AppUtils {
    private static final String TAG = "VoiceRecorder";
    /** Trashed recordings go to this hidden folder beside them, so moving there is a rename. */
    public static final String TRASH_FOLDER = ".trash";

    /** Set when a file was restored from the main screen, so the list reloads once. */
    public static boolean restoreFromMain = false;

    /** The resource a theme attribute points to, e.g. R.attr.IconCheck gives its drawable. */
    public static int getAttrResId(Context context, int attrId) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrId, value, true);
        return value.resourceId;
    }

    /** Seconds as a clock: 75 gives "01:15", 3725 gives "01:02:05". */
    public static String formatDuration(int seconds) {
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        if (h > 0) {
            return String.format("%02d:%02d:%02d", h, m, s);
        }
        return String.format("%02d:%02d", m, s);
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showNothingSelected(Context context) {
        showToast(context, R.string.core_nothing_selected);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logException(Exception e) {
        ErrorReporter.logException(e);
    }

    /** Adds FLAG_IMMUTABLE, which Android 12 and later require on every PendingIntent. */
    public static int getPendingIntentFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * Registers a receiver for the app's own broadcasts. From Android 13 a receiver registered at
     * run time states whether other apps may reach it (targets from 34 must): these may not.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** Starts a service that will go to the foreground; Android 8 and later require this form. */
    public static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** A content:// Uri other apps may read, for sharing a recording. */
    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** Opens a mail app with the subject and text filled in. */
    public static void sendMail(Context context, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            context.startActivity(Intent.createChooser(intent, subject));
        } catch (Exception e) {
            logException(e);
        }
    }

    /** Decibels to a linear factor: 0 dB gives 1.0, 6 dB about 2.0. */
    public static double dbToGain(int db) {
        return Math.pow(10, db / 20.0);
    }

    /** Scales the first length samples in place, clipping to the 16-bit range. */
    public static void applyGain(short[] data, int length, double gain) {
        for (int i = 0; i < length && i < data.length; i++) {
            double v = data[i] * gain;
            if (v > Short.MAX_VALUE) {
                v = Short.MAX_VALUE;
            } else if (v < Short.MIN_VALUE) {
                v = Short.MIN_VALUE;
            }
            data[i] = (short) v;
        }
    }

    public static boolean isWritablePath(Context context, String path) {
        return isWritablePath(path);
    }

    /** True when a file can be created in the folder (which is created if missing). */
    public static boolean isWritablePath(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        File probe = new File(dir, ".probe_" + System.nanoTime());
        try {
            if (probe.createNewFile()) {
                probe.delete();
                return true;
            }
        } catch (Exception e) {
            // not writable
        }
        return false;
    }

    /**
     * Sets up a banner view with its unit id and size. False when no banner may be shown; the
     * caller then leaves the view out.
     */
    public static boolean loadBannerAds(Activity activity, AdView adView, String adUnitId) {
        if (!AdUtils.canShowBanner(activity)) {
            return false;
        }
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.BANNER);
        return true;
    }

    /**
     * True when the file can't be a ringtone: it is missing, or it lies in the app's private
     * storage, which the system ringtone player can't read.
     */
    public static boolean isRingtoneUnavailable(Context context, String path) {
        if (path == null || !new File(path).exists()) {
            return true;
        }
        String dataDir = context.getFilesDir().getParent();
        return dataDir != null && path.startsWith(dataDir);
    }

    /** Renames dir + "/" + oldFileName to dir + newName (newName starts with "/"). */
    public static boolean renameFile(String dir, String oldFileName, String newName) {
        return new File(dir, oldFileName).renameTo(new File(dir + newName));
    }

    /**
     * Moves the recording into the trash folder beside it and records it as trashed: the
     * database keeps its original folder and the trash time. onMoved, if given, runs afterwards.
     * Returns false when the file could not be moved.
     */
    public static boolean moveToTrash(Context context, Runnable onMoved, FileItem item) {
        File file = item.getFile();
        File trashDir = new File(file.getParentFile(), TRASH_FOLDER);
        if (!trashDir.isDirectory() && !trashDir.mkdirs()) {
            return false;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File target = new File(trashDir, name);
        for (int i = 1; target.exists(); i++) {
            target = new File(trashDir, base + " (" + i + ")" + ext);
        }
        String oldPath = item.getPath();
        if (!file.renameTo(target)) {
            return false;
        }
        item.setTrashTime(System.currentTimeMillis());
        VoiceDatabase.getInstance(context).moveVoice(item, target.getPath());
        FileNameUtils.scanMedia(context, oldPath);
        if (onMoved != null) {
            onMoved.run();
        }
        return true;
    }

    /** Moves each recording to the trash; returns how many were moved. */
    public static int deleteFiles(Context context, ArrayList<FileItem> items, Runnable onMoved) {
        int moved = 0;
        for (FileItem item : items) {
            if (moveToTrash(context, null, item)) {
                moved++;
            }
        }
        if (onMoved != null) {
            onMoved.run();
        }
        return moved;
    }

    /** Forgets a trashed recording whose file is gone. */
    public static void removeFromTrash(Context context, FileItem item) {
        VoiceDatabase.getInstance(context).deleteMovedVoice(item);
    }

    public static void sortByDate(ArrayList<FileItem> list, boolean asc) {
        sort(list, asc, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem a, FileItem b) {
                return Long.compare(a.getFile().lastModified(), b.getFile().lastModified());
            }
        });
    }

    public static void sortByName(ArrayList<FileItem> list, boolean asc) {
        sort(list, asc, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem a, FileItem b) {
                return a.getFile().getName().compareToIgnoreCase(b.getFile().getName());
            }
        });
    }

    public static void sortBySize(ArrayList<FileItem> list, boolean asc) {
        sort(list, asc, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem a, FileItem b) {
                return Long.compare(a.getFile().length(), b.getFile().length());
            }
        });
    }

    /** By each recording's length, as its row shows it. */
    public static void sortByDuration(ArrayList<FileItem> list, boolean asc) {
        sort(list, asc, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem a, FileItem b) {
                return Long.compare(a.getDuration(), b.getDuration());
            }
        });
    }

    /** By the manual order within a playlist. */
    public static void sortByOrder(ArrayList<FileItem> list, boolean asc) {
        sort(list, asc, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem a, FileItem b) {
                return Integer.compare(a.getOrder(), b.getOrder());
            }
        });
    }

    private static void sort(ArrayList<FileItem> list, boolean asc, Comparator<FileItem> comparator) {
        Collections.sort(list, asc ? comparator : Collections.reverseOrder(comparator));
    }
}
