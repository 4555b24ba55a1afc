/*
 * Lets the user choose between a default recording name and a custom prefix, then hands the choice
 * back to the screen that launched it. The enabled flag, prefix text, prefix counter and
 * ask-new-name flag all live in RecorderPreference. onCreate reads these to set the radio group,
 * labels and dimming. Picking the prefix option saves the flag and opens the rename dialog.
 * Confirming a changed prefix resets the counter, stores the text and refreshes the labels. Back
 * returns RESULT_OK with a prefix_name extra.
 */
package com.milelia.voice.nonstop;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.milelia.voice.nonstop.mp3.RecorderPreference;

import unnamed.AppUtils;
import unnamed.FileNameUtils;

public class PrefixNameActivity extends AdsActivity {
    public Context context;
    public LinearLayout editLayout;
    public TextView defaultLabel;
    public ImageView backButton;
    public TextView prefixLabel;
    public TextView exampleLabel;
    public RadioButton defaultRadio, prefixRadio;
    /**
     * After onCreate this holds the example label text, a space, then the value_timer extra. For
     * an extra "X" it becomes "<pre_example> X". The default label shows this combined string, and
     * onBackPressed returns it when prefix mode is off.
     */
    public String timerValue;
    public TextView askCheckBox;
    public View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    public void attachBaseContext(Context base) {
        // Wraps the base context with the shared helper's locale. RecorderApp.attachBaseContext
        // assigns the helper, and the application attaches before any activity is created.
        super.attachBaseContext(RecorderApp.helper.applyLocale(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the window feature request
        // fails.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.AppTheme_My_Theme_Blue);
        setContentView(R.layout.activity_prefix_name);
        context = this;
        Intent intent = getIntent();
        timerValue = intent.getStringExtra("value_timer");
        timerValue = getString(R.string.pre_example) + " " + timerValue;
        // Both values are read before the views are wired so the first render matches the stored
        // preferences.
        boolean hasEnabled = RecorderPreference.isPrefixFile(context);
        String prefixFile = RecorderPreference.getPrefixFile(context);

        backButton = findViewById(R.id.iv_back);
        defaultLabel = findViewById(R.id.tv_default);
        prefixLabel = findViewById(R.id.tv_prefix);
        RadioGroup group = findViewById(R.id.rad_group_prefix_name);
        defaultRadio = findViewById(R.id.rad_button_default);
        prefixRadio = findViewById(R.id.rad_button_prefix);
        editLayout = findViewById(R.id.ln_edit);
        editLayout.setOnClickListener(editClickListener);
        askCheckBox = findViewById(R.id.check_box_ask);
        exampleLabel = findViewById(R.id.tv_example_prefix);
        // For a stored prefix "Rec" this gives "<pre_example> Rec_1, Rec_2, Rec_3,...".
        String exampleText = getString(R.string.pre_example) +
                " " + (prefixFile + "_1, " + prefixFile + "_2, " +
                prefixFile + "_3,...");
        exampleLabel.setText(exampleText);
        // IconUnCheck is shown while the ask-new-name flag is true and IconCheck while it is
        // false. The click handler below uses the same mapping.
        if (RecorderPreference.isAskNewName(context)) {
            askCheckBox.setCompoundDrawablesRelativeWithIntrinsicBounds(AppUtils.getAttrResId(PrefixNameActivity.this, R.attr.IconUnCheck), 0, 0, 0);
        } else {
            askCheckBox.setCompoundDrawablesRelativeWithIntrinsicBounds(AppUtils.getAttrResId(PrefixNameActivity.this, R.attr.IconCheck), 0, 0, 0);
        }
        askCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag, then reads it back so the icon always reflects what was
                // persisted.
                RecorderPreference.setAskNewName(context, !RecorderPreference.isAskNewName(context));
                if (RecorderPreference.isAskNewName(context)) {
                    askCheckBox.setCompoundDrawablesRelativeWithIntrinsicBounds(AppUtils.getAttrResId(PrefixNameActivity.this, R.attr.IconUnCheck), 0, 0, 0);
                } else {
                    askCheckBox.setCompoundDrawablesRelativeWithIntrinsicBounds(AppUtils.getAttrResId(PrefixNameActivity.this, R.attr.IconCheck), 0, 0, 0);
                }
            }
        });

        prefixLabel.setText(RecorderPreference.getPrefixFile(context));
        defaultLabel.setText(timerValue);

        // The inactive option is dimmed to 0.5 alpha, and the edit row is only clickable in prefix
        // mode.
        if (hasEnabled) {
            exampleLabel.setAlpha(1f);
            editLayout.setEnabled(true);
            defaultLabel.setAlpha(0.5f);
            prefixLabel.setAlpha(1);
            group.check(R.id.rad_button_prefix);
        } else {
            exampleLabel.setAlpha(0.5f);
            editLayout.setEnabled(false);
            defaultLabel.setAlpha(1);
            prefixLabel.setAlpha(0.5f);
            group.check(R.id.rad_button_default);
        }
        // The listener is attached after group.check. Otherwise the initial check would write the
        // flag again and, in prefix mode, pop up the dialog on every launch.
        group.setOnCheckedChangeListener(checkedListener);
        backButton.setOnClickListener(backClickListener);
    }

    public View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openEditDialog(PrefixNameActivity.this);
        }
    };

    /**
     * Static entry point that simply delegates to the instance method; the built dialog is
     * returned but the callers here ignore it.
     */
    public static Dialog openEditDialog(PrefixNameActivity activity) {
        return activity.showRenameDialog();
    }

    public RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Default mode disables prefix editing, swaps the dimming and persists false.
            if (checkedId == R.id.rad_button_default) {
                editLayout.setEnabled(false);
                exampleLabel.setAlpha(0.5f);
                defaultLabel.setAlpha(1f);
                prefixLabel.setAlpha(0.5f);
                RecorderPreference.setPrefixFile(context, false);
            }
            if (checkedId == R.id.rad_button_prefix) {
                editLayout.setEnabled(true);
                exampleLabel.setAlpha(1f);
                defaultLabel.setAlpha(0.5f);
                prefixLabel.setAlpha(1f);
                RecorderPreference.setPrefixFile(context, true);
                // Choosing prefix mode also opens the rename dialog right away, so the user can
                // set the text in the same step.
                openEditDialog(PrefixNameActivity.this);
            }
        }
    };

    public final Dialog showRenameDialog() {
        // Each call builds a new dialog. Touches outside it do not dismiss it, so it normally
        // closes through the two buttons.
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_prefix_name);
        dialog.setCanceledOnTouchOutside(false);
        final EditText editText = dialog.findViewById(R.id.edt_prefix_name);
        if (editText != null) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        // The field is prefilled with the currently stored prefix.
        editText.setText(RecorderPreference.getPrefixFile(context));
        TextView yesButton = dialog.findViewById(R.id.btn_ok);
        TextView noButton = dialog.findViewById(R.id.btn_cancel);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An invalid name shows a toast and returns early, leaving the dialog open for
                // correction.
                if (FileNameUtils.isInvalidName(editText.getText().toString())) {
                    Toast.makeText(context, getResources().getString(R.string.can_not_rename), Toast.LENGTH_SHORT).show();
                    return;
                }
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                // The counter is reset to 1 only when the text differs from the stored prefix.
                // Resubmitting the same text keeps the current count.
                if (!RecorderPreference.getPrefixFile(context).equals(editText.getText().toString())) {
                    RecorderPreference.setCountPrefixFile(context, 1);
                    RecorderPreference.setPrefixFileName(context, editText.getText().toString());
                }
                // Labels are refreshed on every confirm, whether or not the prefix changed.
                refreshExample(PrefixNameActivity.this);
                dialog.dismiss();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        dialog.show();
        // The soft keyboard is forced up after show(). Both buttons hide it again using the edit
        // text's window token before dismissing.
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        return dialog;
    }

    public static void refreshExample(PrefixNameActivity activity) {
        activity.updateExampleText();
    }

    /**
     * Rebuilds the prefix label and example line from stored preferences in the same format
     * onCreate uses.
     */
    public final void updateExampleText() {
        String pre = RecorderPreference.getPrefixFile(context);
        prefixLabel.setText(pre);
        String exampleText = getString(R.string.pre_example) +
                " " + (pre + "_1, " + pre + "_2, " + pre + "_3,...");
        exampleLabel.setText(exampleText);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The stored prefix is returned when prefix mode is on; otherwise the combined timerValue
        // string is returned. The result code is RESULT_OK on both paths.
        if (RecorderPreference.isPrefixFile(context)) {
            intent.putExtra("prefix_name", RecorderPreference.getPrefixFile(context));
        } else {
            intent.putExtra("prefix_name", timerValue);
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}
