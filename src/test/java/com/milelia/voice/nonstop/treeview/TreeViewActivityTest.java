package com.milelia.voice.nonstop.treeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milelia.voice.nonstop.R;
import com.milelia.voice.nonstop.mp3.RecorderPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TreeViewActivityTest {
    private File music;

    @Before
    public void makeFolders() {
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        new File(music, "Lectures").mkdirs();
    }

    /** Taps the tree row whose text is {@code text}, as the user does. */
    static View tap(Activity activity, String text) {
        View view = find(activity.findViewById(R.id.container), text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        return view;
    }

    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void browsePickAndOkCreatesTheRecordFolder() {
        TreeViewActivity picker = Robolectric.buildActivity(TreeViewActivity.class).setup().get();
        TextView ok = picker.findViewById(R.id.btn_ok_folder);
        assertEquals(RecorderPreference.getRecordLocation(picker),
                ((TextView) picker.findViewById(R.id.status_bar)).getText().toString());
        assertTrue(!ok.isEnabled());
        tap(picker, picker.getString(R.string.internal_storage));
        tap(picker, "Music");
        tap(picker, "Lectures");
        String lectures = new File(music, "Lectures").getPath();
        assertEquals(lectures, ((TextView) picker.findViewById(R.id.status_bar)).getText().toString());
        assertTrue(ok.isEnabled());

        ok.performClick();
        File made = new File(lectures, picker.getString(R.string.file_path));
        assertTrue(made.isDirectory());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(made.getPath(), ((TextView) dialog.findViewById(R.id.tv_path_folder)).getText().toString());
        dialog.findViewById(R.id.btn_close).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(made.getPath(), shadowOf(picker).getResultIntent().getStringExtra("location path"));
    }

    @Test
    public void defaultFolderAndBack() {
        TreeViewActivity picker = Robolectric.buildActivity(TreeViewActivity.class).setup().get();
        picker.findViewById(R.id.btn_defaul_folder).performClick();
        assertEquals(RecorderPreference.getDefaultRecordLocation(picker),
                shadowOf(picker).getResultIntent().getStringExtra("location path"));
        assertTrue(picker.isFinishing());

        picker = Robolectric.buildActivity(TreeViewActivity.class).setup().get();
        picker.findViewById(R.id.image_back_folder).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void expandedFoldersSurviveRecreation() {
        ActivityController<TreeViewActivity> controller = Robolectric.buildActivity(TreeViewActivity.class).setup();
        tap(controller.get(), controller.get().getString(R.string.internal_storage));
        assertNotNull(find(controller.get().findViewById(R.id.container), "Music"));
        controller.recreate();
        assertNotNull(find(controller.get().findViewById(R.id.container), "Music"));
    }

    @Test
    public void newFolderNodeCanBeTappedAndRemoved() {
        TreeViewActivity picker = Robolectric.buildActivity(TreeViewActivity.class).setup().get();
        TextView status = picker.findViewById(R.id.status_bar);
        View storage = tap(picker, picker.getString(R.string.internal_storage));
        assertEquals(View.GONE, storage.findViewById(R.id.btn_delete).getVisibility());
        storage.findViewById(R.id.btn_addFolder).performClick();
        String before = status.getText().toString();
        View newFolder = tap(picker, "New Folder");
        assertEquals(before, status.getText().toString());
        newFolder.findViewById(R.id.btn_delete).performClick();
        assertNull(find(picker.findViewById(R.id.container), "New Folder"));
    }
}
