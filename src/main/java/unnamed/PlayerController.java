package unnamed;

import com.milelia.voice.nonstop.mediaplayer.PlayerService;

/**
 * The player screen's controls, sent to the running PlayerService. Without a service each call
 * does nothing, and the queries answer "not playing" and 0.
 */
public class PlayerController {

    public static void playAt(int index) {
        PlayerService service = PlayerService.getInstance();
        if (service != null) {
            service.playAt(index);
        }
    }

    public static void playFirst() {
        playAt(0);
    }

    public static void playLast() {
        PlayerService service = PlayerService.getInstance();
        if (service != null) {
            service.playAt(service.getQueueSize() - 1);
        }
    }

    public static boolean isPlaying() {
        PlayerService service = PlayerService.getInstance();
        return service != null && service.isPlaying();
    }

    public static int getPosition() {
        PlayerService service = PlayerService.getInstance();
        return service == null ? 0 : service.getPosition();
    }

    public static int getDuration() {
        PlayerService service = PlayerService.getInstance();
        return service == null ? 0 : service.getDuration();
    }

    public static void seekTo(int ms) {
        PlayerService service = PlayerService.getInstance();
        if (service != null) {
            service.seekTo(ms);
        }
    }

    public static void pause() {
        PlayerService service = PlayerService.getInstance();
        if (service != null) {
            service.pausePlayback(true);
        }
    }

    /** Pauses and rewinds to 0. */
    public static void stop() {
        PlayerService service = PlayerService.getInstance();
        if (service != null) {
            service.stopPlayback();
        }
    }

    public static void setRepeat(boolean repeatAll) {
        PlayerService service = PlayerService.getInstance();
        if (service != null) {
            service.setLoopPlaylist(repeatAll);
        }
    }

    public static void setAutoNext(boolean autoNext) {
        PlayerService service = PlayerService.getInstance();
        if (service != null) {
            service.setAutoAdvance(autoNext);
        }
    }

    public static void togglePlayPause() {
        PlayerService service = PlayerService.getInstance();
        if (service != null) {
            service.togglePlayPause();
        }
    }

    public static void setSpeed(float speed) {
        PlayerService service = PlayerService.getInstance();
        if (service != null) {
            service.setSpeedAndNotify(speed);
        }
    }

    /** Drops the deleted current track from the service's queue. */
    public static void onCurrentFileDeleted() {
        PlayerService service = PlayerService.getInstance();
        if (service != null) {
            service.removeCurrentTrack();
        }
    }
}
