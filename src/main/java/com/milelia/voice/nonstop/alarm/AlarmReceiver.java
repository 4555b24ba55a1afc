/*
 * Handles incoming broadcasts by writing a debug log entry and nothing else.
 */
package com.milelia.voice.nonstop.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Alarm", "Alex: AlarmReceiver");
    }
}
