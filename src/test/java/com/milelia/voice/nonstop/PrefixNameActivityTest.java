package com.milelia.voice.nonstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.milelia.voice.nonstop.mp3.RecorderPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrefixNameActivityTest {
    private PrefixNameActivity open() {
        Intent intent = new Intent().putExtra("value_timer", "20240101_090000");
        return Robolectric.buildActivity(PrefixNameActivity.class, intent).setup().get();
    }

    @Test
    public void prefixIsEditedValidatedAndReturned() {
        PrefixNameActivity naming = open();
        ((RadioGroup) naming.findViewById(R.id.rad_group_prefix_name)).check(R.id.rad_button_prefix);
        assertTrue(RecorderPreference.isPrefixFile(naming));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.edt_prefix_name);
        assertEquals("voice_recorder", field.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);

        field.setText("a/b");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(naming.getString(R.string.can_not_rename), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("voice_recorder", RecorderPreference.getPrefixFile(naming));

        RecorderPreference.setCountPrefixFile(naming, 7);
        field.setText("meeting");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("meeting", RecorderPreference.getPrefixFile(naming));
        assertEquals(1, RecorderPreference.getCountPrefixFile(naming));

        naming.findViewById(R.id.iv_back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(naming).getResultCode());
        assertEquals("meeting", shadowOf(naming).getResultIntent().getStringExtra("prefix_name"));
    }

    @Test
    public void defaultNamingAndAskToggle() {
        RecorderPreference.setPrefixFile(RuntimeEnvironment.getApplication(), true);
        PrefixNameActivity naming = open();
        ((RadioGroup) naming.findViewById(R.id.rad_group_prefix_name)).check(R.id.rad_button_default);
        assertFalse(RecorderPreference.isPrefixFile(naming));
        assertFalse(naming.editLayout.isEnabled());

        boolean ask = RecorderPreference.isAskNewName(naming);
        naming.findViewById(R.id.check_box_ask).performClick();
        assertEquals(!ask, RecorderPreference.isAskNewName(naming));

        naming.onBackPressed();
        assertEquals(naming.getString(R.string.pre_example) + " 20240101_090000",
                shadowOf(naming).getResultIntent().getStringExtra("prefix_name"));
    }
}
