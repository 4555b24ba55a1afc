/*
 * Creates the shared LocaleHelper and applies its locale when the application attaches, is
 * created, or has its configuration changed.
 */
package com.milelia.voice.nonstop;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import unnamed.LocaleHelper;

public class RecorderApp extends MultiDexApplication {
    public static LocaleHelper helper;
    public final String tag = "App";

    @Override
    public void attachBaseContext(Context base) {
        // The helper is assigned before super.attachBaseContext and before any activity reads
        // RecorderApp.helper in its own attachBaseContext.
        helper = new LocaleHelper(base);
        super.attachBaseContext(helper.applyLocale(base));
        Log.d(tag, "Taylor: attachBaseContext");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        helper.applyLocale(this);
        Log.d(tag, "Taylor: onConfigurationChanged: " + newConfig.locale.getLanguage());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        helper.applyLocale(this);
    }
}
