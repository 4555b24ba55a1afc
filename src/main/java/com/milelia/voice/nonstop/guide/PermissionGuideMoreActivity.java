/*
 * Shows step-by-step text guides for lifting battery restrictions on several device families, with
 * one TextView per family and a general guide at the end. It is opened by PermissionGuideActivity
 * when neither system settings screen can be started. Each guide is a path built by joining
 * localized string resources with literal " > " separators, with the app name in quotes.
 * Multi-step guides number each step as "[n]" and separate the steps with blank lines.
 */
package com.milelia.voice.nonstop.guide;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.milelia.voice.nonstop.R;
import com.milelia.voice.nonstop.RecorderApp;

public class PermissionGuideMoreActivity extends Activity {
    public void attachBaseContext(Context context) {
        super.attachBaseContext(RecorderApp.helper.applyLocale(context));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//Remove title bar
        setTheme(R.style.AppTheme_My_Theme_Blue);
        setContentView(R.layout.activity_permission_guide_more);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView htc = findViewById(R.id.tv_guide_htc);
        String settings = getString(R.string.action_settings);
        String optimize = getString(R.string.bo_battery);
        String battery = getString(R.string.gd_power);
        String baterryOptimization = getString(R.string.bo_battery_optimization);
        String appName = getString(R.string.app_name);
        String noOptimize = getString(R.string.bo_not_optimized);
        String done = getString(R.string.save_button);
        // Only the path segments are localized. The separators, quotes and step markers are
        // literal, so they read the same in every language.
        String htcPath = settings + " > " + optimize + " > " + battery + " > " + baterryOptimization + " > "
                + getString(R.string.gd_choose) + " \"" + appName + "\" > " + noOptimize + " > " + done;
        htc.setText(htcPath);

        TextView sony = findViewById(R.id.tv_guide_sony);
        String apps = getString(R.string.gd_apps);
        String findBy = getString(R.string.gd_find_by);
        // The find-by hint is lowercased and placed in parentheses right after the optimization
        // segment.
        String sonyPath = settings + " > " + optimize + " > " + baterryOptimization + "(" + findBy.toLowerCase() + ") > " + apps + " > " + getString(R.string.gd_click)
                + " \"" + appName + "\"";
        sony.setText(sonyPath);

        TextView samsung = findViewById(R.id.tv_guide_samsung);
        String appPower = getString(R.string.gd_app_power);
        // The detail segment is uppercased, and the closing instruction on the next line is
        // lowercased so it continues the sentence after the quoted name.
        String detail = getString(R.string.gd_detail).toUpperCase();
        String find = getString(R.string.gd_find);
        String allow = getString(R.string.gd_and_turn_off);
        String sumsungPath = settings + " > " + optimize + " > " + appPower + " > " + detail + " > " + find + " \"" + appName + "\" " + allow.toLowerCase();
        samsung.setText(sumsungPath);

        TextView mi = findViewById(R.id.tv_guide_mi);
        String battery_power = getString(R.string.bo_battery_perform);
        String manage = getString(R.string.gd_manage);
        String choose_app = getString(R.string.gd_choose_app);
        String no_restric = getString(R.string.gd_no_restric);
        // The step 1 and step 2 strings are concatenated, and step 2 starts with two newlines, so
        // a blank line separates the numbered steps.
        String step1MI = "[1] " + settings + " > " + battery_power + " > " + manage + " > " + choose_app + " > " + find + " \"" + appName + "\" > " + no_restric;
        String permission = getString(R.string.gd_permission);
        String auto = getString(R.string.gd_auto);
        String step2MI = "\n\n[2] " + settings + " > " + permission + " > " + auto + " > " + find + " \"" + appName + "\" " + getString(R.string.gd_and_turn_on).toLowerCase();
        mi.setText(step1MI + step2MI);

        TextView huawei = findViewById(R.id.tv_guide_huawei);
        String phoneManager = getString(R.string.gd_phone_manager);
        String ap = getString(R.string.gd_app_auto);
        // These three steps share the same phone-manager root. The first two end with the same
        // lowercased turn-on instruction, and the third ends with the turn-all instruction.
        String stepHuawei1 = "[1] " + phoneManager + " > " + ap + " > " + find + " \"" + appName + "\" " + getString(R.string.gd_and_turn_on).toLowerCase();
        String pr = getString(R.string.gd_protected);
        String stepHuawei2 = "\n\n[2] " + phoneManager + " > " + pr + " > " + find + " \"" + appName + "\" " + getString(R.string.gd_and_turn_on).toLowerCase();
        String notifi_center = getString(R.string.gd_notification_center);
        String stepHuawei3 = "\n\n[3] " + phoneManager + " > " + notifi_center + " > " + find + " \"" + appName + "\" " + getString(R.string.gd_and_turn_all).toLowerCase();
        huawei.setText(stepHuawei1 + stepHuawei2 + stepHuawei3);

        TextView moreGuide = findViewById(R.id.tv_guide_more);
        // The general guide puts its intro text first, then a method line, then three numbered
        // hints, with each part separated by a blank line.
        String guideInfo = getString(R.string.gd_check) + "\n\n" + getString(R.string.gd_method) + "\n\n[1]" + getString(R.string.gd_click_the)
                + "\n\n[2]" + getString(R.string.gd_pull) + "\n\n[3]" + getString(R.string.gd_pull_down);
        moreGuide.setText(guideInfo);
    }
}
