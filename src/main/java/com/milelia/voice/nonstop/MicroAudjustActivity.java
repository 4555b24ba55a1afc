/*
 * Microphone gain settings screen with a manual and an auto mode, stored through
 * RecorderPreference. In manual mode the slider, 0 to 10, writes each value straight to the stored
 * gain. In auto mode the slider is dimmed and disabled, the stored gain is 0, and the last manual
 * value is kept separately. The initial slider value and radio check are set before their
 * listeners are attached, so loading the screen writes nothing back. The radio listener keeps the
 * mode flag, both stored gains, the bold label and the slider state in step.
 */
package com.milelia.voice.nonstop;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milelia.voice.nonstop.mp3.RecorderPreference;

public class MicroAudjustActivity extends AdsActivity {

    /**
     * The same object as this, kept so the listeners can pass the activity to RecorderPreference.
     */
    public MicroAudjustActivity activity;
    public SeekBar progressSeekBar;
    public LinearLayout hideLayout;
    public TextView gainValue;
    public RadioButton handleRadio, autoRadio;
    public ImageView backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setTheme(R.style.AppTheme_My_Theme_Blue);

        setContentView(R.layout.activity_micro_audjust);

        activity = MicroAudjustActivity.this;
        backButton = findViewById(R.id.layout_back_micro_audjust);
        progressSeekBar = findViewById(R.id.progress_seekbar_micro_audjust);
        hideLayout = findViewById(R.id.layout_hide_micro_audjust);
        handleRadio = findViewById(R.id.rad_button_handle);
        autoRadio = findViewById(R.id.rad_button_auto);
        gainValue  = findViewById(R.id.tv_gain_value);

        //set seekbar max
        progressSeekBar.setMax(10);
        // Set before the listener is attached, so loading the value does not write it back. In
        // auto mode the slider shows the manual gain kept when auto was chosen.
        progressSeekBar.setProgress(RecorderPreference.isHandlerDbgain(activity)
                ? RecorderPreference.getDbgain(activity) : RecorderPreference.getManualDbgain(activity));
        // The label reads the boot_volume text, two spaces, the number and two trailing spaces,
        // e.g. gain 7 gives the text followed by "  7  ".
        StringBuffer volumeString = new StringBuffer();
        volumeString.append(getString(R.string.boot_volume));
        volumeString.append("  ");
        volumeString.append(progressSeekBar.getProgress());
        volumeString.append("  ");
        gainValue.setText(volumeString);

        // Manual mode shows the controls at full opacity with the manual label in bold. Auto dims
        // the block to half opacity and disables the slider.
        if(RecorderPreference.isHandlerDbgain(activity)){
            //set layout
            hideLayout.setAlpha(1.0f);
            //set font style
            handleRadio.setTypeface(Typeface.DEFAULT_BOLD);
            autoRadio.setTypeface(Typeface.DEFAULT);
            //enable seekbar
            progressSeekBar.setEnabled(true);

        }else {
            hideLayout.setAlpha(0.5f);
            handleRadio.setTypeface(Typeface.DEFAULT);
            autoRadio.setTypeface(Typeface.DEFAULT_BOLD);
            progressSeekBar.setEnabled(false);
        }

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Runs on every change, not only user drags, because fromUser is not checked; each
                // value from 0 to 10 is saved at once as the current gain.
                RecorderPreference.setDbgain(activity, progress);
                StringBuffer volumeString = new StringBuffer();
                volumeString.append(getString(R.string.boot_volume));
                volumeString.append("  ");
                volumeString.append(progress);
                volumeString.append("  ");
                gainValue.setText(volumeString);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Checking before the listener is attached keeps this initial check from firing
        // onCheckedChanged and overwriting the stored gains.
        RadioGroup radioGroup = findViewById(R.id.rad_group_micro_audjust);
        if(RecorderPreference.isHandlerDbgain(activity)){
            radioGroup.check(R.id.rad_button_handle);
        }else{
            radioGroup.check(R.id.rad_button_auto);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                // Worked example: with manual gain at 7, choosing auto saves 7 as the manual gain
                // and sets the current gain to 0. The slider stays at 7 but is disabled, and the
                // label still reads 7.
                if(checkedId == R.id.rad_button_auto){
                    RecorderPreference.setHandlerDbgain(activity, false);
                    hideLayout.setAlpha(0.5f);
                    handleRadio.setTypeface(Typeface.DEFAULT);
                    autoRadio.setTypeface(Typeface.DEFAULT_BOLD);
                    progressSeekBar.setEnabled(false);
                    // Auto stores gain 0 but leaves the slider where it was and keeps its value,
                    // so switching back to manual, now or after reopening, restores that value.
                    RecorderPreference.setManualDbgain(activity, progressSeekBar.getProgress());
                    RecorderPreference.setDbgain(activity, 0);
                }

                if(checkedId ==R.id.rad_button_handle){
                    RecorderPreference.setHandlerDbgain(activity, true);
                    hideLayout.setAlpha(1.0f);
                    handleRadio.setTypeface(Typeface.DEFAULT_BOLD);
                    autoRadio.setTypeface(Typeface.DEFAULT);
                    progressSeekBar.setEnabled(true);
                    // The manual mode is restored from the slider position, which holds the kept
                    // manual value (7 again in the example above), and the label is rewritten with
                    // it.
                    int currentGain = progressSeekBar.getProgress();
                    RecorderPreference.setDbgain(activity, currentGain);
                    StringBuffer volumeString = new StringBuffer();
                    volumeString.append(getString(R.string.boot_volume));
                    volumeString.append("  ");
                    volumeString.append(currentGain);
                    volumeString.append("  ");
                    gainValue.setText(volumeString);
                }
            }
        });
    }

    @Override
    public void attachBaseContext(Context base) {
        // The same locale wrapping as the other screens, applied before any resources are read.
        super.attachBaseContext(RecorderApp.helper.applyLocale(base));
    }
}
