package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;

import com.milelia.voice.nonstop.MainActivity;
import com.milelia.voice.nonstop.base.BaseRecorderService;
import com.milelia.voice.nonstop.mp3.RecorderPreference;
import com.milelia.voice.nonstop.wav.RecordServiceWAV;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The recording session shared by the main screen and the recorder services: the file being
 * recorded, its bookmarks, how new recordings are named and started, and the notification
 * channels.
 */
public class NameUtil {
    private static final int ENCODE_MP3 = 1;
    /** Below this much free space a recording is not started. */
    private static final long MIN_FREE_SPACE = 1024 * 1024;

    /** Bookmarks of the current recording, in whole seconds. */
    public static List<Integer> bookmarks;
    /** The current or last recording. */
    public static FileItem currentFile;
    /** Last StorageUtil.getStorageStatus: negative on the SD card, positive on internal storage. */
    public static long storageStatus;
    /** Whether the recording notification was posted since the session last changed. */
    private static boolean recordingNotified;

    /** True when the microphone can record mono 16-bit audio at this rate. */
    public static boolean isSampleRateSupported(int sampleRate) {
        return AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT) > 0;
    }

    public static void updateStorageInfo(Context context, long status) {
        storageStatus = status;
    }

    /**
     * Creates the file of a new recording in the record folder, stores its row and starts the
     * recorder service for the chosen format. Returns its path, or "" when it cannot start: the
     * main screen is then told why: the storage to be checked (the default folder), the offer
     * to record to phone storage (another folder), storage full, or no free name.
     */
    public static String createNewFile(Context context) {
        File folder = new File(RecorderPreference.getRecordLocation(context));
        folder.mkdirs();
        if (!folder.isDirectory() || !folder.canWrite()) {
            if (folder.getPath().equals(RecorderPreference.getDefaultRecordLocation(context))) {
                MainActivity.sendServiceMessage(3, 1);
            } else {
                MainActivity.sendServiceMessage(28, 0);
            }
            return "";
        }
        long freeSpace = folder.getUsableSpace();
        if (freeSpace < MIN_FREE_SPACE) {
            MainActivity.sendServiceMessage(3, 0);
            return "";
        }
        int recordType = RecorderPreference.getRecordType(context);
        File file = newFile(context, folder, recordType == 0 ? ".mp3" : ".wav");
        if (file == null) {
            MainActivity.sendServiceMessage(3, 100);
            return "";
        }
        String path = file.getPath();

        currentFile = new FileItem(file);
        currentFile.setCreateTime(String.valueOf(System.currentTimeMillis()));
        bookmarks = new ArrayList<>();
        VoiceDatabase.getInstance(context).addVoice(currentFile);

        int sampleRate = RecorderPreference.getSampleRate(context);
        if (recordType == 0) {
            // The recording ends with a size-limit error before the storage is full.
            BaseRecorderService.startRecording(context, path, freeSpace - MIN_FREE_SPACE, sampleRate, ENCODE_MP3);
        } else {
            RecordServiceWAV.start(context, path, RecorderPreference.getMode(context), sampleRate);
        }
        return path;
    }

    /**
     * "prefix_N" with the next free counter when a prefix is set, else the date and time, e.g.
     * "20240501_140312" ("_1", "_2"... added on a clash). Null when no free name is found.
     */
    private static File newFile(Context context, File folder, String extension) {
        if (RecorderPreference.isPrefixFile(context)) {
            String prefix = RecorderPreference.getPrefixFile(context);
            for (int count = RecorderPreference.getCountPrefixFile(context); count < Integer.MAX_VALUE; count++) {
                File file = new File(folder, prefix + "_" + count + extension);
                if (!file.exists()) {
                    RecorderPreference.setCountPrefixFile(context, count + 1);
                    return file;
                }
            }
            return null;
        }
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(folder, name + extension);
        for (int n = 1; file.exists() && n < 1000; n++) {
            file = new File(folder, name + "_" + n + extension);
        }
        return file.exists() ? null : file;
    }

    /** Puts the recording notification back, once per session (after a start or resume). */
    public static void showRecordingNotification(Context context) {
        if (!recordingNotified && BaseRecorderService.instance != null) {
            recordingNotified = true;
            BaseRecorderService.instance.postRecordingNotification();
        }
    }

    /** Called on pause and on stop: the next recording state needs its notification again. */
    public static void clearSession() {
        recordingNotified = false;
    }

    /** Called when the recorder service ends. */
    public static void reset() {
        recordingNotified = false;
    }

    /**
     * A recorder service restarted by the system after it was killed: its recording is lost and
     * nothing resumes it, so the session is cleared and the idle service ends.
     */
    public static void handleServiceRestart(Service service) {
        reset();
        service.stopSelf();
    }

    public static void createChannel(NotificationManager manager, String channelId, int importance) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId, channelId, importance);
            if (importance <= NotificationManager.IMPORTANCE_LOW) {
                channel.setSound(null, null);
            }
            manager.createNotificationChannel(channel);
        }
    }
}
