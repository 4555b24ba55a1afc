package com.milelia.voice.nonstop;

import static com.milelia.voice.nonstop.PlayerTesting.command;
import static com.milelia.voice.nonstop.PlayerTesting.idle;
import static com.milelia.voice.nonstop.PlayerTesting.item;
import static com.milelia.voice.nonstop.PlayerTesting.play;
import static com.milelia.voice.nonstop.PlayerTesting.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.milelia.voice.nonstop.mediaplayer.MediaButtonIntentReceiver;
import com.milelia.voice.nonstop.mediaplayer.PlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.FileItem;
import unnamed.VoiceDatabase;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlayerService> service;
    private PlayerService player;

    @Before
    public void setUp() {
        VoiceDatabase.instance = null;
        service = startService();
        player = service.get();
    }

    @After
    public void tearDown() {
        if (PlayerService.getInstance() != null) service.destroy();
    }

    /** a.mp3 (60 s), b.mp3 (120 s), c.mp3 (30 s) from index, in start mode 2 (playlist) or 1 (preview). */
    private void playQueue(int index, int mode) {
        ArrayList<FileItem> list = new ArrayList<>(Arrays.asList(item("a.mp3", 60000), item("b.mp3", 120000), item("c.mp3", 30000)));
        player.loadAndPlay(list, index, mode, null);
        idle();
    }

    @Test
    public void playingShowsTheForegroundNotification() {
        playQueue(1, 2);
        Notification notification = shadowOf(player).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("b.mp3", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2/3", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(5, notification.actions.length);
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertEquals("START_ACTION_SHOW", shadowOf(notification.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void commandIntentsControlPlayback() {
        playQueue(0, 2);
        command(service, "togglepause");
        assertFalse(player.isPlaying());
        command(service, "play");
        assertTrue(player.isPlaying());
        command(service, "pause");
        assertFalse(player.isPlaying());
        command(service, "togglepause");
        assertTrue(player.isPlaying());
        command(service, "skip");
        assertEquals("b.mp3", player.getCurrentTitle());
        play(25000);
        command(service, "pre10s");
        assertEquals(15000, player.getPosition(), 100);
        command(service, "rewind");
        assertEquals("a.mp3", player.getCurrentTitle());
        assertTrue(player.isPlaying());
        // closing from the notification while the player screen is closed: pause, no notification
        command(service, "quitorpause");
        assertFalse(player.isPlaying());
        assertTrue(shadowOf(player).isForegroundStopped());
        assertFalse(shadowOf(player).isStoppedBySelf());
        command(service, "stop");
        assertTrue(shadowOf(player).isStoppedBySelf());
    }

    @Test
    public void destroyWhilePlayingSavesThePosition() {
        playQueue(0, 2);
        play(7000);
        service.destroy();
        assertEquals(7000, unnamed.PlaybackPreferences.getPlayPosition(app), 100);
    }

    @Test
    public void commandWithEmptyQueueStopsTheService() {
        command(service, "togglepause");
        assertTrue(shadowOf(player).isStoppedBySelf());
    }

    @Test
    public void aSpeedThePlayerRejectsIsNotShown() {
        playQueue(0, 2);
        // This host's player has no playback parameters, so it rejects the change as a device can.
        player.setSpeedAndNotify(1.5f);
        assertEquals(1f, player.mediaSession.getController().getPlaybackState().getPlaybackSpeed(), 0);
    }

    @Test
    public void previewRewindsAndStopsAtTheEnd() {
        playQueue(0, 1);
        player.setAutoAdvance(true);
        play(61000);
        assertFalse(player.isPlaying());
        assertEquals(0, player.getPosition());
        assertEquals("a.mp3", player.getCurrentTitle());
    }

    @Test
    public void autoNextPlaysOnAndStopsAfterTheLast() {
        playQueue(1, 2);
        player.setAutoAdvance(true);
        play(121000);
        assertEquals("c.mp3", player.getCurrentTitle());
        assertTrue(player.isPlaying());
        play(31000);
        assertEquals("c.mp3", player.getCurrentTitle());
        assertFalse(player.isPlaying());
        assertEquals(0, player.getPosition());
    }

    @Test
    public void repeatReplaysTheTrackOrWrapsTheQueue() {
        playQueue(2, 2);
        player.setLoopPlaylist(true);
        play(31000);
        assertEquals("c.mp3", player.getCurrentTitle());
        assertTrue(player.isPlaying());
        player.setAutoAdvance(true);
        play(31000);
        assertEquals("a.mp3", player.getCurrentTitle());
        assertTrue(player.isPlaying());
    }

    @Test
    public void audioFocusLossPausesAndDuckingLowersTheVolume() {
        playQueue(0, 2);
        player.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertFalse(player.isPlaying());
        player.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertTrue(player.isPlaying());
        player.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        for (int i = 0; i < 20; i++) play(10); // the fade steps every 10 ms
        assertEquals(0.2f, player.playbackHandler.fadeVolume, 0.001);
        assertTrue(player.isPlaying());
        player.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        player.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertFalse(player.isPlaying());
    }

    @Test
    public void sessionCustomActionsRewindAndClose() {
        playQueue(1, 2);
        play(30000);
        player.handleCustomAction("media_custom_action_rewind10s", null);
        idle();
        assertEquals(20000, player.getPosition(), 100);
        player.handleCustomAction("media_custom_action_close_noti", null);
        idle();
        assertFalse(player.isPlaying());
        assertFalse(player.isNotificationActive());
    }

    @Test
    public void unpluggedHeadphonesPause() {
        playQueue(0, 2);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(player.isPlaying());
    }

    /** Headset clicks as the system delivers them to the manifest's receiver, then the command they start. */
    private String clicks(int count, int startMode) {
        for (int i = 0; i < count; i++) {
            long time = android.os.SystemClock.uptimeMillis();
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra("startMode", startMode)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 0));
            new MediaButtonIntentReceiver().onReceive(app, intent);
            play(100);
        }
        play(500);
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getAction();
    }

    @Test
    public void headsetClicksToggleSkipAndGoBack() {
        shadowOf(app).clearStartedServices();
        assertEquals("com.milelia.voice.nonstop.togglepause", clicks(1, 2));
        assertEquals("com.milelia.voice.nonstop.skip", clicks(2, 2));
        assertEquals("com.milelia.voice.nonstop.rewind", clicks(3, 2));
        assertNull(clicks(2, 1));
    }
}
