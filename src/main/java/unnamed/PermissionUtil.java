package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.milelia.voice.nonstop.R;

import java.util.ArrayList;

/**
 * Run-time permissions: the microphone, storage (only before Android 11, which gives apps their
 * own media files without it) and notifications (Android 13 and later, for the recording
 * notification).
 */
public class PermissionUtil {

    private static boolean needsStoragePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }

    private static boolean isGranted(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {
        return !needsStoragePermission() || isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The microphone and, where it is needed, storage. */
    public static boolean hasAllPermissions(Context context) {
        return isGranted(context, Manifest.permission.RECORD_AUDIO) && hasStoragePermission(context);
    }

    /** Asks for every permission not yet granted. */
    public static void requestPermissions(Activity activity, int requestCode) {
        ArrayList<String> missing = new ArrayList<>();
        if (!isGranted(activity, Manifest.permission.RECORD_AUDIO)) {
            missing.add(Manifest.permission.RECORD_AUDIO);
        }
        if (!hasStoragePermission(activity)) {
            missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !isGranted(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!missing.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        }
    }

    public static void requestStoragePermission(Activity activity) {
        if (!hasStoragePermission(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    /** True when recording may start; otherwise asks for the permissions with requestCode. */
    public static boolean checkRecordPermission(Activity activity, int requestCode) {
        if (hasAllPermissions(activity)) {
            return true;
        }
        requestPermissions(activity, requestCode);
        return false;
    }

    /** Explains that recording needs the microphone and offers the app's settings page. */
    public static void showPermissionDenied(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.core_permission_title)
                .setMessage(R.string.core_permission_denied)
                .setPositiveButton(R.string.core_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName()));
                        try {
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
