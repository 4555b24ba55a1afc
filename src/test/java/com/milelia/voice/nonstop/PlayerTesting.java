package com.milelia.voice.nonstop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.milelia.voice.nonstop.mediaplayer.PlayerService;
import com.milelia.voice.nonstop.mp3.RecorderPreference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import unnamed.FileItem;
import unnamed.VoiceDatabase;

/** Shared steps of the player tests: recordings the host can "play", the service, the loopers. */
public class PlayerTesting {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A 1 KB recording in the record folder whose length (ms) the media player host knows. */
    public static File recording(String name, int lengthMs) {
        File file = new File(RecorderPreference.getRecordLocation(app()), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
        return file;
    }

    /** The recording as the list has it: a row in the database. */
    public static FileItem item(String name, int lengthMs) {
        FileItem item = new FileItem(recording(name, lengthMs));
        VoiceDatabase.getInstance(app()).addVoice(item);
        return item;
    }

    /** Starts PlayerService the way PlayerActivity does. */
    public static ServiceController<PlayerService> startService() {
        Intent intent = new Intent(app(), PlayerService.class).setAction("com.milelia.voice.nonstop.init_service")
                .putExtra("KEY_CALL_START_FORGROUNDSERVICE", false);
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        idle();
        return controller;
    }

    /** Sends a command intent to the running service. */
    public static void command(ServiceController<PlayerService> service, String action) {
        service.withIntent(new Intent(app(), PlayerService.class).setAction("com.milelia.voice.nonstop." + action)).startCommand(0, 2);
        idle();
    }

    /** Runs what is due on the main thread and the playback thread, until both are idle. */
    public static void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            PlayerService service = PlayerService.getInstance();
            if (service != null && service.playbackThread.isAlive()) {
                shadowOf(service.playbackThread.getLooper()).idle();
            }
        }
    }

    /** Lets playback run for ms. */
    public static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }
}
