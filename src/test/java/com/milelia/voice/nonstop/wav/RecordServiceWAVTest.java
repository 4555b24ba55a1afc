package com.milelia.voice.nonstop.wav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.milelia.voice.nonstop.FakeMic;
import com.milelia.voice.nonstop.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecordServiceWAVTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FakeMic mic;
    private ServiceController<RecordServiceWAV> controller;
    private File file;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        mic = FakeMic.install();
        file = new File(app.getFilesDir(), "take.wav");
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    private void command(int action) {
        controller.withIntent(new Intent(app, RecordServiceWAV.class).putExtra("action", action)).startCommand(0, 2);
    }

    private void start() {
        RecordServiceWAV.start(app, file.getPath(), 16, 16000);
        controller = Robolectric.buildService(RecordServiceWAV.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private static ByteBuffer read(File file) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void startPauseResumeStopWritesTheUnpausedSamples() throws Exception {
        start();
        mic.feed(3000);
        command(3);
        mic.feed(2000);
        command(4);
        mic.feed(1500);
        command(2);

        ByteBuffer wav = read(file);
        assertEquals(44 + 4500 * 2, wav.capacity());
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        assertEquals(36 + 4500 * 2, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, "US-ASCII"));
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
        assertEquals(32000, wav.getInt(28));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4, "US-ASCII"));
        assertEquals(4500 * 2, wav.getInt(40));
        for (int i = 0; i < 4500; i++) {
            // samples 3000..4999 were read while paused
            assertEquals(FakeMic.sample(i < 3000 ? i : i + 2000), wav.getShort(44 + 2 * i));
        }
        assertTrue(!RecordServiceWAV.isRecording);
    }

    @Test
    public void callPausesTheRecordingUntilItEnds() throws Exception {
        start();
        mic.feed(1000);
        controller.get().phoneStateListener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "");
        mic.feed(1000);
        controller.get().phoneStateListener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        mic.feed(500);
        command(2);

        ByteBuffer wav = read(file);
        assertEquals(1500 * 2, wav.getInt(40));
        assertEquals(FakeMic.sample(2000), wav.getShort(44 + 2 * 1000));
    }

    @Test
    public void restartWithoutIntentShowsTheNotice() {
        controller = Robolectric.buildService(RecordServiceWAV.class).create();
        controller.get().onStartCommand(null, 0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(manager).getNotification(1400);
        assertEquals(app.getString(R.string.notify_recording_restart_title),
                notice.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
