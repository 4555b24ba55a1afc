package com.milelia.voice.nonstop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.milelia.voice.nonstop.guide.PermissionGuideActivity;
import com.milelia.voice.nonstop.mp3.RecorderPreference;
import com.milelia.voice.nonstop.treeview.TreeViewActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Settings screen: the record folder, file naming, microphone gain, sample rate, keep-screen-on,
 * the recycle bin and the battery guide. Every value is stored in RecorderPreference.
 */
public class SettingActivity extends Activity {
    public static final int REQUEST_FOLDER = 1;
    public static final int REQUEST_PREFIX_NAME = 2;
    /** The rates the main screen probes; only the supported ones are offered. */
    public static final int[] SAMPLE_RATES = {11025, 16000, 22050, 44100};
    public static final int[] TRASH_SIZES = {10, 20, 50, 100};

    public TextView folderValue, namingValue, gainValue, sampleRateValue, trashSizeValue;
    public CheckBox keepScreenCheck, trashCheck;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(RecorderApp.helper.applyLocale(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.AppTheme_My_Theme_Blue);
        setContentView(R.layout.activity_setting);

        folderValue = findViewById(R.id.tv_setting_folder);
        namingValue = findViewById(R.id.tv_setting_naming);
        gainValue = findViewById(R.id.tv_setting_gain);
        sampleRateValue = findViewById(R.id.tv_setting_sample_rate);
        trashSizeValue = findViewById(R.id.tv_setting_trash_size);
        keepScreenCheck = findViewById(R.id.cb_setting_keep_screen);
        trashCheck = findViewById(R.id.cb_setting_trash);

        findViewById(R.id.iv_setting_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.ll_setting_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(SettingActivity.this, TreeViewActivity.class), REQUEST_FOLDER);
            }
        });
        findViewById(R.id.ll_setting_naming).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, PrefixNameActivity.class);
                intent.putExtra("value_timer", timerExample());
                startActivityForResult(intent, REQUEST_PREFIX_NAME);
            }
        });
        findViewById(R.id.ll_setting_gain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, MicroAudjustActivity.class));
            }
        });
        findViewById(R.id.ll_setting_battery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, PermissionGuideActivity.class));
            }
        });
        findViewById(R.id.ll_setting_sample_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSampleRateDialog();
            }
        });
        findViewById(R.id.ll_setting_trash_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTrashSizeDialog();
            }
        });

        keepScreenCheck.setChecked(RecorderPreference.isKeepScreenAlwaysOn(this));
        keepScreenCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                RecorderPreference.setKeepScreenAlwaysOn(SettingActivity.this, checked);
            }
        });
        trashCheck.setChecked(RecorderPreference.isTrashFunctionEnabled(this));
        trashCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                RecorderPreference.setTrashFunctionEnabled(SettingActivity.this, checked);
            }
        });

        if (RecorderPreference.isPrefixFile(this)) {
            namingValue.setText(RecorderPreference.getPrefixFile(this));
        } else {
            namingValue.setText(getString(R.string.pre_example) + " " + timerExample());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The gain screen returns no result, so every value is shown again from the preferences.
        folderValue.setText(RecorderPreference.getRecordLocation(this));
        if (RecorderPreference.isHandlerDbgain(this)) {
            gainValue.setText(String.valueOf(RecorderPreference.getDbgain(this)));
        } else {
            gainValue.setText(R.string.set_gain_auto);
        }
        sampleRateValue.setText(RecorderPreference.getSampleRate(this) + " Hz");
        trashSizeValue.setText(String.valueOf(RecorderPreference.getFileTrashSize(this)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_FOLDER && data.getStringExtra("location path") != null) {
            RecorderPreference.setRecordLocation(this, data.getStringExtra("location path"));
            folderValue.setText(RecorderPreference.getRecordLocation(this));
        } else if (requestCode == REQUEST_PREFIX_NAME) {
            namingValue.setText(data.getStringExtra("prefix_name"));
        }
    }

    /** A default name as new recordings get it (date and time) when no prefix is set. */
    public String timerExample() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /** Offers the rates the probe found supported and stores the one picked. */
    public void showSampleRateDialog() {
        final List<Integer> rates = new ArrayList<>();
        for (int rate : SAMPLE_RATES) {
            if (RecorderPreference.isSampleRateSupported(this, rate)) {
                rates.add(rate);
            }
        }
        String[] labels = new String[rates.size()];
        int checked = -1;
        for (int i = 0; i < rates.size(); i++) {
            labels[i] = rates.get(i) + " Hz";
            if (rates.get(i) == RecorderPreference.getSampleRate(this)) {
                checked = i;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.set_sample_rate)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RecorderPreference.setSampleRate(SettingActivity.this, rates.get(which));
                        sampleRateValue.setText(rates.get(which) + " Hz");
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void showTrashSizeDialog() {
        String[] labels = new String[TRASH_SIZES.length];
        int checked = -1;
        for (int i = 0; i < TRASH_SIZES.length; i++) {
            labels[i] = String.valueOf(TRASH_SIZES[i]);
            if (TRASH_SIZES[i] == RecorderPreference.getFileTrashSize(this)) {
                checked = i;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.set_trash_size)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RecorderPreference.setFileTrashSize(SettingActivity.this, TRASH_SIZES[which]);
                        trashSizeValue.setText(labels[which]);
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
