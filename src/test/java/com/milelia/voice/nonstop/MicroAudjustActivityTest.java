package com.milelia.voice.nonstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milelia.voice.nonstop.mp3.RecorderPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicroAudjustActivityTest {
    @Test
    public void manualSliderStoresGainAndAutoStoresZero() {
        MicroAudjustActivity gain = Robolectric.buildActivity(MicroAudjustActivity.class).setup().get();
        RadioGroup group = gain.findViewById(R.id.rad_group_micro_audjust);
        SeekBar slider = gain.findViewById(R.id.progress_seekbar_micro_audjust);
        assertEquals(10, slider.getMax());

        group.check(R.id.rad_button_handle);
        assertTrue(slider.isEnabled());
        slider.setProgress(7);
        assertTrue(RecorderPreference.isHandlerDbgain(gain));
        assertEquals(7, RecorderPreference.getDbgain(gain));
        assertEquals(gain.getString(R.string.boot_volume) + "  7  ",
                ((TextView) gain.findViewById(R.id.tv_gain_value)).getText().toString());

        group.check(R.id.rad_button_auto);
        assertFalse(slider.isEnabled());
        assertFalse(RecorderPreference.isHandlerDbgain(gain));
        assertEquals(0, RecorderPreference.getDbgain(gain));

        group.check(R.id.rad_button_handle);
        assertEquals(7, RecorderPreference.getDbgain(gain));
        group.check(R.id.rad_button_auto);
        MicroAudjustActivity reopened = Robolectric.buildActivity(MicroAudjustActivity.class).setup().get();
        ((RadioGroup) reopened.findViewById(R.id.rad_group_micro_audjust)).check(R.id.rad_button_handle);
        assertEquals(7, RecorderPreference.getDbgain(reopened));
        gain.findViewById(R.id.layout_back_micro_audjust).performClick();
        assertTrue(gain.isFinishing());
    }
}
