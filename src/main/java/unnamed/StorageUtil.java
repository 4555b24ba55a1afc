package unnamed;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.milelia.voice.nonstop.MainActivity;
import com.milelia.voice.nonstop.R;
import com.milelia.voice.nonstop.mp3.RecorderPreference;

import java.io.File;

/**
 * Where recordings can go (the internal storage and a removable SD card) and how much room is
 * left there.
 */
public class StorageUtil {
    private static String internalRoot = Environment.getExternalStorageDirectory().getPath();
    /** The record folder on the SD card, null when there is no card. */
    private static String extSDCardPath;
    private static boolean remainHidden;

    /** Remembers the internal storage root and finds the SD card's record folder. */
    public static void init(Context context, String internalStorageRoot) {
        internalRoot = internalStorageRoot;
        extSDCardPath = null;
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            // Apps may write on the card only inside their own folder there.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[i]))) {
                extSDCardPath = dirs[i].getPath() + "/" + context.getString(R.string.file_path);
                break;
            }
        }
    }

    public static String getExtSDCardPath() {
        return extSDCardPath;
    }

    /**
     * Free bytes where the record folder lies: negative for the SD card, positive for the internal
     * storage, 0 when unknown (the free-space text is then hidden).
     */
    public static long getStorageStatus(Context context) {
        String folder = RecorderPreference.getRecordLocation(context);
        if (extSDCardPath != null && folder.startsWith(sdRoot())) {
            return -freeBytes(sdRoot());
        }
        return freeBytes(internalRoot);
    }

    public static boolean isRemainHidden() {
        return remainHidden;
    }

    public static void setRemainHidden(boolean hidden) {
        remainHidden = hidden;
    }

    /** e.g. "12.3 GB" */
    public static String getExtSDCardFreeSpace() {
        return MainActivity.formatFileSize(freeBytes(sdRoot()));
    }

    public static String getInternalFreeSpace() {
        return MainActivity.formatFileSize(freeBytes(internalRoot));
    }

    /** The total room, shown after a two-character lead that the folder screen cuts: "/ 29.1 GB)". */
    public static String getExtSDCardSpace() {
        return "/ " + MainActivity.formatFileSize(totalBytes(sdRoot())) + ")";
    }

    public static String getInternalSpace() {
        return "/ " + MainActivity.formatFileSize(totalBytes(internalRoot)) + ")";
    }

    /** The note on what happens to recordings on the SD card (true) or the internal storage. */
    public static String getNoteLocation(Context context, boolean external) {
        return context.getString(external ? R.string.core_note_location_sd : R.string.core_note_location_internal);
    }

    private static String sdRoot() {
        return extSDCardPath == null ? "" : new File(extSDCardPath).getParent();
    }

    private static long freeBytes(String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    private static long totalBytes(String path) {
        try {
            return new StatFs(path).getTotalBytes();
        } catch (Exception e) {
            return 0;
        }
    }
}
