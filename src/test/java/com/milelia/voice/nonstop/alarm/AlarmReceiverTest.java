package com.milelia.voice.nonstop.alarm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    @Test
    public void registeredReceiverLogsTheBroadcast() {
        Intent intent = new Intent().setClassName("com.milelia.voice.nonstop", AlarmReceiver.class.getName());
        List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
        assertEquals("Alex: AlarmReceiver", ShadowLog.getLogsForTag("Alarm").get(0).msg);
    }
}
