/*
 * Shared base for the recording list screens. A pick of a file becomes a delete, rename, share,
 * split, ringtone, edit or details action, and each is shown in a custom no-title dialog with a
 * transparent window background. A delete goes from showDeleteDialog through DeleteClickListener
 * into DeleteTask, off the main thread. A rename runs inline in the rename dialog's OK handler.
 * They end by calling the overridable hooks onFileDeleted and onFileRenamed, so a subclass can
 * refresh its list. renameDialog is the only state kept between calls; it stops a second rename
 * dialog from opening over one that is still showing.
 */
package com.milelia.voice.nonstop;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.milelia.voice.nonstop.cutter.RingtoneEditActivity;
import com.milelia.voice.nonstop.mp3.RecorderPreference;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.Config;
import unnamed.FileItem;
import unnamed.FileNameUtils;
import unnamed.ResourceUtils;
import unnamed.VoiceDatabase;

public class BaseListActivity extends AdsActivity {

    /**
     * Called from DeleteTask.onPostExecute only when the delete succeeded and the activity window
     * still exists. The default does nothing, so a subclass must override it to drop the row at
     * position.
     */
    public void onFileDeleted(FileItem item, int position) {
        // override this function
    }

    /**
     * Holds the most recent rename dialog, which showRenameDialog checks so that only one is on
     * screen at a time. It stays set after the dialog is dismissed.
     */
    public Dialog renameDialog = null;

    /**
     * Called after a successful rename, once the media scans and the database update are done,
     * with the old and new full paths. The default does nothing.
     */
    public void onFileRenamed(String oldFileName, String newFileName) {
        // override this function
    }

    /**
     * Checks that the file is still on disk before asking. A missing file, or an exception thrown
     * while checking, shows the warning dialog instead of the confirm dialog.
     */
    public void requestDelete(FileItem item, int position) {
        try {
            if(item.getFile().exists()) {
                showDeleteDialog(item, position);
            } else {
                showDeleteError();
            }
        } catch (Exception e) {
            showDeleteError();
        }
    }

    /**
     * Builds, shows and returns the confirm dialog. The file itself is not touched until OK is
     * pressed, which hands everything to DeleteClickListener.
     */
    public final Dialog showDeleteDialog(final FileItem item, final int position) {
        String path = item.getPath();
        // Keeps the part after the last slash, e.g. "/rec/a.mp3" gives "a.mp3". With no slash,
        // lastIndexOf gives -1, so the whole path is kept.
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_delete_a_file);
        TextView nameFile = dialog.findViewById(R.id.name_file);
        nameFile.setText(fileName);
        TextView mNote = dialog.findViewById(R.id.tv_note);
        // The note tells the user whether the file goes to trash or is removed for good; the
        // permanent case is also coloured red.
        if (RecorderPreference.isTrashFunctionEnabled(this)) {
            mNote.setText(R.string.delete_note_trash_on);
        } else {
            mNote.setText(R.string.delete_note_trash_off);
            mNote.setTextColor(ResourceUtils.getColor(this, R.color.red));
        }

        View ok = dialog.findViewById(R.id.btn_ok);
        View cancel = dialog.findViewById(R.id.btn_cancel);
        // The listener carries the dialog, item, path and position, so the background delete can
        // reach all of them after this method has returned.
        ok.setOnClickListener(new DeleteClickListener(this, dialog, item, path, position));
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;

    }

    public final void showDeleteError() {
        FileNameUtils.showMessageDialog(this, R.string.title_warning, R.string.error_to_delete_file);
    }

    /**
     * Does nothing when the path no longer exists. Otherwise it opens this package's editor
     * activity with the path as an ACTION_EDIT data Uri, using request code 1 so a subclass's
     * onActivityResult can tell the result apart. Launch failures are ignored.
     */
    public void openRingtoneEditor(String mSelectedFilePath) {

        File selectedFile = new File(mSelectedFilePath);

        if (!selectedFile.exists()) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(mSelectedFilePath));
            intent.setClassName(
                    this.getPackageName(), RingtoneEditActivity.class.getName());
            startActivityForResult(intent, 1);
        } catch (Exception e) {

        }
    }

    public void setAsRingtone(String fileName) {
        // On Android 6.0 and later, writing system settings needs a separate grant. Without it,
        // the settings page for this package is opened and the method returns, so it must be
        // called again once the grant is given. If that page cannot be found, the code falls
        // through and tries anyway.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getApplicationContext())) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    Uri uri = Uri.parse("package:" + getApplicationContext().getPackageName());
                    intent.setData(uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return;
                } catch (ActivityNotFoundException e) {
                }
            }
        }
        File file = new File(fileName);
        // The duration is cast to int before it is handed to setRingtone.
        long duration = FileNameUtils.getDuration(fileName);
        FileNameUtils.setRingtone(this, file, (int)duration);
    }

    public void shareFile(final File file) {
        // Files strictly below MAX_SHARE_SIZE are sent directly. Larger ones get a choice
        // between sending anyway and splitting.
        if(file.length() < Config.MAX_SHARE_SIZE) {
            sendFile(file);
        } else {
            showShareDialog(file);
        }
    }

    /**
     * Static helpers used by the share dialog's click handlers; each forwards to the activity's
     * instance method.
     */
    public static void sendFileVia(BaseListActivity activity, File file) {
        activity.sendFile(file);
    }

    public static void splitFileVia(BaseListActivity activity, File file) {
        activity.openSplitActivity(file);
    }

    /**
     * Shares through the system chooser as audio, with an empty recipient list and the file as a
     * Uri from AppUtils.getFileUri. Any exception, including no app able to receive it, shows a
     * warning dialog.
     */
    public final void sendFile(File file) {
        Intent emailIntent = null;
        try {
            emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            emailIntent.putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(this, file));
            emailIntent.setType("audio/*");
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.common_share)));
        } catch (Exception e) {
            FileNameUtils.showMessageDialog(this, R.string.title_warning, R.string.error_to_send_file);
        }
    }

    /**
     * Hands the absolute path to SplitActivity under the key path_split_extra, which the receiving
     * screen must read with the same key.
     */
    public final void openSplitActivity(File file) {
        Intent mIntent = new Intent(this, SplitActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("path_split_extra", file.getAbsolutePath());
        mIntent.putExtras(mBundle);
        startActivity(mIntent);
    }

    /**
     * Shown by shareFile only for files at or above the size limit. One button sends the file
     * anyway and the other opens the split screen; both close the dialog.
     */
    public final void showShareDialog(final File file) {
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_share_file);
        View shareFile = dialog.findViewById(R.id.btn_share);
        shareFile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendFileVia(BaseListActivity.this,file);
                dialog.dismiss();
            }
        });
        View split = dialog.findViewById(R.id.btn_split);
        split.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                splitFileVia(BaseListActivity.this,file);
            }
        });
        dialog.show();
    }

    /**
     * Fills a details dialog with the name, last-modified time, full path, size and duration. If
     * the file is missing, it returns before showing anything.
     */
    public void showFileDetails(String mSelectedFilePath) {
        Dialog dialog = new Dialog(this, R.style.Theme_Dialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_detail);
        File file = new File(mSelectedFilePath);
        if(!file.exists()) {
            return;
        }
        TextView dialog_detail_name = dialog.findViewById(R.id.dialog_detail_name);
        dialog_detail_name.setText(file.getName());

        TextView dialog_detail_time_creat = dialog.findViewById(R.id.dialog_detail_time_creat);
        // java.sql.Date is a subclass of java.util.Date, so SimpleDateFormat accepts it. The
        // pattern puts two spaces between the date and the time.
        Date date = new Date(file.lastModified());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault());
        String currentTime = simpleDateFormat.format(date);
        dialog_detail_time_creat.setText(currentTime);

        TextView dialog_detail_location = dialog.findViewById(R.id.dialog_detail_location);
        dialog_detail_location.setText(file.getPath() + "");

        TextView dialog_detail_size = dialog.findViewById(R.id.dialog_detail_size);
        // The size text comes from MainActivity.formatFileSize.
        String size = MainActivity.formatFileSize(file.length());
        dialog_detail_size.setText(size);

        TextView dialog_detail_duration = dialog.findViewById(R.id.dialog_detail_duration);
        // If reading the duration throws, that field keeps whatever the layout set, and the dialog
        // is still shown.
        try {
            String duration = FileNameUtils.getDurationString(mSelectedFilePath);
            dialog_detail_duration.setText(duration);
        } catch (Exception e) {}
        dialog.show();
    }

    /**
     * Items whose file is gone are ignored without any message.
     */
    public void requestRename(FileItem item) {
        if (!item.getFile().exists()) {
            return;
        }
        showRenameDialog(item);
    }

    public final void showRenameDialog(final FileItem item) {
        // Guards against opening a second dialog, e.g. from a double tap.
        if (renameDialog != null && renameDialog.isShowing()) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open for the name field; both buttons hide it again using the
        // field's window token.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        renameDialog = new Dialog(this, R.style.Theme_Dialog);
        renameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        renameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        renameDialog.setCanceledOnTouchOutside(false);
        renameDialog.setContentView(R.layout.dialog_rename_file);
        View ok = renameDialog.findViewById(R.id.btn_ok);
        View cancel = renameDialog.findViewById(R.id.btn_cancel);
        // The full old path, used after a rename for the media rescan and for onFileRenamed.
        final String oldName = item.getPath();
        // A final local copy, so the listeners below close this dialog even if renameDialog is
        // later replaced.
        final Dialog dialog = renameDialog;
        final EditText input = renameDialog.findViewById(R.id.edt_file_name);
        if (input != null) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        final String parentDir = item.getFile().getParent();
        final String name = item.getFile().getName();
        // Everything from the last dot is the extension and is kept apart from the editable name,
        // e.g. "memo.v1.mp3" gives "memo.v1" plus ".mp3". A name without a dot has no extension.
        final String extension = name.lastIndexOf(".") < 0 ? "" : name.substring(name.lastIndexOf("."));
        // The editable part without the extension; the cursor is then placed at its end.
        String defaultName = name.substring(0, name.length() - extension.length());
        input.setText(defaultName);
        input.setSelection(defaultName.length());
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String newName = input.getText().toString();
                // The text goes through sanitize first, so the new path below is built from the
                // sanitized name, not from what was typed.
                newName = FileNameUtils.sanitize(newName);
                // renameFile returns a status code: 0 means the file was renamed, and the switch
                // below maps codes 1 to 4 to toasts.
                int result = FileNameUtils.renameFile(BaseListActivity.this, parentDir, name, newName, extension);
                if (result == 0) {
                    String newFile = parentDir + "/" + newName + extension;
                    // Both paths are rescanned so the media store picks up the new file and drops
                    // the old one; the database row is then moved to the new path.
                    FileNameUtils.scanMedia(BaseListActivity.this, newFile);
                    FileNameUtils.scanMedia(BaseListActivity.this, oldName);
                    VoiceDatabase.getInstance(BaseListActivity.this).renameVoice(item, newFile);
                    onFileRenamed(oldName, newFile);
                } else {
                    switch (result) {
                        // Codes 1 and 4 return and leave the dialog open, so the user can type
                        // another name. Codes 3 and 2 break out and the dialog closes. Any other
                        // non-zero code shows nothing and closes it.
                        case 1: {
                            AppUtils.showToast(BaseListActivity.this, R.string.can_not_rename);
                            return;
                        }
                        case 3: {
                            AppUtils.showToast(BaseListActivity.this, R.string.error_file_was_not_be_rename);
                            break;
                        }
                        case 2: {
                            AppUtils.showToast(BaseListActivity.this, R.string.file_was_saved);
                            break;
                        }
                        case 4: {
                            AppUtils.showToast(BaseListActivity.this, R.string.title_warning_file_exist);
                            return;
                        }
                    }
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        // Cancel only hides the keyboard and closes the dialog; nothing is renamed.
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
