package unnamed;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.milelia.voice.nonstop.wav.RecordServiceWAV;

/**
 * Pauses the WAV recording while a call rings or is taken, and resumes it when the call ends. A
 * recording the user paused stays paused.
 */
public class CallStateListener extends PhoneStateListener {
    private final RecordServiceWAV service;
    private boolean pausedByCall;

    public CallStateListener(RecordServiceWAV service) {
        this.service = service;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        WavRecorder recorder = service.getRecorder();
        if (recorder == null || !RecordServiceWAV.isRecording) {
            return;
        }
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            if (pausedByCall) {
                pausedByCall = false;
                recorder.resume();
                service.showRecordingNotification();
            }
        } else if (!pausedByCall && !recorder.isPaused()) {
            pausedByCall = true;
            recorder.pause();
        }
    }
}
