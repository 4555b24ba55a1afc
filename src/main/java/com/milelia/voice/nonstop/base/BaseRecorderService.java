/*
 * A foreground Android service that records the microphone as mono 16-bit PCM on a background
 * thread, applies a gain and passes each block to an AAC or MP3 encoder writing a file.
 * startRecording sends an intent; onStartCommand turns it into a RecordingTask on a new thread,
 * and static helpers read or flag the single live instance. The recording thread and other callers
 * share volatile flags (stop, pause, restart) that recordLoop polls once per block. Broadcasts and
 * notifications are posted to a Handler created in onCreate, so they run on the main thread. A
 * wake lock is held per session, and a thread that ends without being cancelled releases it and
 * stops the service.
 */
package com.milelia.voice.nonstop.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;
import android.widget.RemoteViews;

import com.milelia.voice.nonstop.MainActivity;
import com.milelia.voice.nonstop.R;
import com.milelia.voice.nonstop.mp3.RecorderPreference;

import java.io.File;
import java.util.Arrays;

import unnamed.AacEncoder;
import unnamed.AmplitudeBuffer;
import unnamed.AppUtils;
import unnamed.AudioEncoder;
import unnamed.ErrorReporter;
import unnamed.MicOccupiedException;
import unnamed.Mp3Encoder;
import unnamed.NameUtil;
import unnamed.NotificationHelper;

public class BaseRecorderService extends Service {
    private static final String TAG = "voicerecorder-rs";
    private static final String ACTION_RECORD = "com.milelia.voice.nonstop.ACTION_RECORD";
    private static final String APP_PACKAGE = "com.milelia.voice.nonstop";
    private static final String FOREGROUND_CHANNEL_ID = "ForegroundService";
    private static final String RECORDER_CHANNEL_ID = "RecorderState";

    private static final int ACTION_START = 1;
    private static final int ENCODE_MP3 = 1;
    private static final int ENCODE_AAC = 2;

    /**
     * Set in onCreate and cleared in onDestroy; the static helpers below read it, so they return
     * defaults whenever no service exists.
     */
    public static volatile BaseRecorderService instance = null;
    public Context appContext;
    public String filePath = null;
    public Thread recordingThread = null;
    public RecordingTask recordingTask;
    public long startTime = 0;
    /**
     * Holds one of STATE_STOP, STATE_BEGIN_RECORDING or STATE_PAUSED; the recording thread writes
     * it, and so do startRecordingLocal and stopRecordingService.
     */
    public volatile int state = STATE_STOP;
    public int errorCode;
    private static final int STATE_STOP = 0;
    private static final int STATE_BEGIN_RECORDING = 2;
    private static final int STATE_PAUSED = 3;

    private static final int MSG_EVENT_RECORD_STATE = 1;
    private static final int MSG_EVENT_AMPLITUDE = 2;
    private static final int MSG_EVENT_FILE_SIZE = 3;
    /**
     * Last state sent by broadcastStateChange; recordLoop compares it with state so that a
     * broadcast and a notification go out only when the state changes.
     */
    public int oldState = STATE_STOP;
    public boolean destroyed;
    /**
     * The three request flags are polled by recordLoop before each read and again after it, so a
     * change takes effect within about one block.
     */
    public volatile boolean stopRequested;
    public volatile boolean pauseRequested;
    public volatile boolean restartRequested;
    public int unusedCounter = 0;
    /**
     * Encoded bytes for the session: it starts at the value encoder.open returns, then each
     * block's encode result and the final flush are added.
     */
    public volatile long fileSize = 0;
    public long sampleCount = 0;
    /**
     * Equals sampleCount / sampleRate, e.g. 441000 samples at 44100 Hz give 10.0 s;
     * getDurationSeconds truncates it to whole seconds.
     */
    public volatile double durationSeconds = 0;
    /**
     * Last whole second sent as progress; run resets it to -1 so that the first block of a session
     * always reports.
     */
    public long lastReportedDuration = 0;

    /**
     * Start time in milliseconds of the current session, sent with progress and amplitude
     * broadcasts so receivers can tell one session's events from another's.
     */
    public volatile long recordSession;

    /**
     * Gathers amplitudes while MainActivity.isPaused() is true; the next amplitude broadcast
     * drains them. It is cleared at each start.
     */
    public AmplitudeBuffer levelBuffer = new AmplitudeBuffer();

    public static long currentFileSize() {
        return instance == null ? 0 : instance.getFileSize();
    }

    public static long currentDurationSeconds() {
        return instance == null ? 0 : instance.getDurationSeconds();
    }

    public static String currentFilePath() {
        return instance == null ? "" : instance.getFilePath();
    }

    /**
     * Returns true when there is no instance, so callers see "not recording" as paused.
     */
    public static boolean isPausedNow() {
        return instance == null || instance.isPaused();
    }

    public static boolean isCurrentlyRecording() {
        return instance != null && instance.isRecording();
    }

    public static void requestPause(boolean pause) {
        if (instance != null) {
            instance.setPauseRequested(pause);
        }
    }

    public static void requestRestart(boolean restart) {
        if (instance != null) {
            instance.setRestartRequested(restart);
        }
    }

    public static void requestStop(boolean stop) {
        if (instance != null) {
            instance.setStopRequested(stop);
        }
    }

    /**
     * Only queues an intent; onStartCommand reads the same extras and falls back to 0 (no size
     * limit), 44100 Hz and MP3 when they are missing.
     */
    public static void startRecording(Context context, String path, long maxFileSize, int sampleRate, int encodeType) {
        Intent intent = new Intent(context, BaseRecorderService.class);
        intent.putExtra("action_type", ACTION_START);
        intent.putExtra("path", path);
        intent.putExtra("max_file_size", maxFileSize);
        intent.putExtra("sample_rate", sampleRate);
        intent.putExtra("encode_type", encodeType);
        AppUtils.startServiceCompat(context, intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public final void onRecordingEnded() {
    }

    /**
     * The extras are copied into the intent now, so a broadcast posted to the handler carries the
     * values from the time of the call, not from when it runs.
     */
    public void broadcastStateChange() {
        Intent intent = new Intent(ACTION_RECORD);
        intent.putExtra("PARAM_EVENT", MSG_EVENT_RECORD_STATE);
        intent.putExtra("PARAM_OLD_STATE", oldState);
        intent.putExtra("PARAM_NEW_STATE", state);
        intent.putExtra("PARAM_ERROR_CODE", errorCode);
        intent.setPackage(APP_PACKAGE);
        // Sends directly on the main thread; calls from the recording thread are posted to the
        // main-thread handler instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            broadcastIfAlive(intent);
        } else {
            handler.post(() -> broadcastIfAlive(intent));
        }
        // Updated at once, before any posted broadcast runs, so recordLoop stops seeing a change
        // on the very next block.
        oldState = state;
    }

    /**
     * Runnables posted before onDestroy can still run after it; this check drops their broadcasts.
     */
    private void broadcastIfAlive(Intent intent) {
        if (!destroyed) {
            sendBroadcast(intent);
        }
    }

    public Handler handler;
    public boolean created = false;

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this;
        instance = this;

        // Entering the foreground before anything else, as onStartCommand also does.
        startForegroundCompat();
        created = true;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.milelia.voice.nonstop:SoundRecorder");
        // Not counted, so the acquire each restart repeats is undone by the one release.
        wakeLock.setReferenceCounted(false);

        unusedCounter = 0;
        state = STATE_STOP;
        // Created on the thread that runs onCreate, the main thread, so everything posted to it
        // from the recording thread runs there.
        handler = new Handler();
        destroyed = false;
    }

    /**
     * On API 26 and later, posts a bare notification on a minimum-importance channel so the
     * service can enter the foreground; below 26 it does nothing.
     */
    public void startForegroundCompat() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NameUtil.createChannel(notificationManager, FOREGROUND_CHANNEL_ID, NotificationManager.IMPORTANCE_MIN);

            Notification.Builder builder = new Notification.Builder(this, FOREGROUND_CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_stt);

            Notification notifyRecord = builder.build();
            startForeground(FOREGROUND_NOTIFICATION_ID, notifyRecord);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Robin: onDestroy");
        releaseWakeLock();
        // Makes a running recordLoop break at its next check; instance is cleared so the static
        // helpers report no recording, and destroyed stops queued broadcasts and notifications.
        setStopRequested(true);
        NameUtil.reset();
        instance = null;
        destroyed = true;
        super.onDestroy();
    }

    /**
     * One task per start request, run on its own thread; it uses the service's fields for state,
     * counters and request flags, and cancelled marks a task that a newer start has replaced.
     */
    public class RecordingTask implements Runnable {
        public String filePath;

        public AudioRecord audioRecord = null;
        public AudioEncoder encoder;
        public int sampleRate;
        public int bufferSize;
        public long maxFileSize;
        public volatile boolean cancelled = false;

        /**
         * Number of read blocks dropped without encoding after a session starts or recording
         * resumes.
         */
        public int warmupCount = 2;
        public int gainSetting;
        public double gain;

        public RecordingTask(String filePath, long maxFileSize, AudioEncoder encoder, int sampleRate) {
            this.filePath = filePath;
            this.maxFileSize = maxFileSize;
            this.encoder = encoder;
            this.sampleRate = sampleRate;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        /**
         * Returns 0 on success. When getMinBufferSize reports an error no recorder is built and it
         * returns 100 + that value, e.g. ERROR_BAD_VALUE (-2) gives 98. An exception gives 1
         * during a phone call, otherwise 2, matching ERROR_NOTALLOWED and ERROR_RECORD.
         */
        public final int initAudioRecord() {
            gainSetting = RecorderPreference.getDbgain(appContext);
            gain = AppUtils.dbToGain(gainSetting);

            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            try {
                audioRecord = null;

                bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                        channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT);
                Log.d(TAG, "AudioRecord buffer size (byte): " + bufferSize);
                if (bufferSize > 0) {
                    // Twice the minimum, in bytes; recordLoop reads bufferSize / 2 shorts per
                    // block, e.g. a 3584-byte minimum becomes 7168 bytes, and each block is 3584
                    // samples.
                    bufferSize = bufferSize * 2;
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                            sampleRate,
                            channelConfig,
                            AudioFormat.ENCODING_PCM_16BIT,
                            bufferSize);
                }

                if (audioRecord == null) {
                    return 100 + bufferSize;
                }

                audioRecord.startRecording();
                return 0;
            } catch (Exception e) {
                ErrorReporter.logException(e);
                // The audio mode is used only to choose which error code to return.
                boolean inCall = ((AudioManager) getSystemService(AUDIO_SERVICE)).getMode() == AudioManager.MODE_IN_CALL;
                return inCall ? 1 : 2;
            }
        }

        /**
         * Returns -1 when there is no recorder, otherwise the value of AudioRecord.read (samples
         * read, or a negative error). The gain preference is read again for every block, so a
         * change applies during recording.
         */
        public final int readSamples(short[] data, int size) {
            if (audioRecord == null) {
                return -1;
            }

            int actualRead = audioRecord.read(data, 0, size);
            if (gainSetting != RecorderPreference.getDbgain(appContext)) {
                gainSetting = RecorderPreference.getDbgain(appContext);
                gain = AppUtils.dbToGain(gainSetting);
            }
            AppUtils.applyGain(data, actualRead, gain);
            return actualRead;
        }

        private final static int BUSY_COUNTER_MAX = 5;

        /**
         * Three buffers rotate. Each block that is read is marked finished and the index moves on;
         * a block is encoded only when the next slot already holds a finished block, so the third
         * read encodes block 0, the fourth encodes block 1, and encoding stays two blocks behind
         * reading. Returns one of the ERROR_ codes.
         */
        public final int recordLoop() {
            int errorCode = ERROR_NONE;
            int bufferCount = bufferSize / 2;
            short[][] buffers = new short[3][bufferCount];
            boolean[] finished = new boolean[3];
            int[] actualReadArr = new int[3];

            long zeroTime = 0;
            int zeroCount = 0;
            int nonZeroCount = 0;
            int encodeErrorCount = 0;
            int readNullCounter = 0;
            int bufferIndex = 0;

            while (true) {
                if (stopRequested
                        || cancelled
                        || restartRequested) {
                    break;
                }

                try {
                    short[] buffer = buffers[bufferIndex];
                    int actualRead = readSamples(buffer, buffer.length);
                    actualReadArr[bufferIndex] = actualRead;

                    // An empty read is retried after 350 ms and does not count toward the busy
                    // limit.
                    if (actualRead == 0) {
                        Thread.sleep(350);
                        continue;
                    }

                    // After five negative reads in a row (four 500 ms waits) the mic is treated as
                    // taken by another app and the loop ends with ERROR_NOTALLOWED.
                    if (actualRead < 0) {
                        Log.d(TAG, "can't read more mic data: " + actualReadArr[bufferIndex]);
                        readNullCounter++;
                        if (readNullCounter >= BUSY_COUNTER_MAX) {
                            Log.d(TAG, "Robin: first");
                            throw new MicOccupiedException("mic occupied by another app: " + actualReadArr[bufferIndex]);
                        }
                        Thread.sleep(500);
                        continue;
                    }
                    readNullCounter = 0;

                    // Checked again after the blocking read so that a block read after a stop
                    // request is not encoded.
                    if (stopRequested
                            || cancelled
                            || restartRequested) {
                        break;
                    }

                    // While paused, blocks are still read but thrown away; clearing finished drops
                    // the blocks waiting to be encoded, so the rotation starts fresh after resume.
                    if (pauseRequested) {
                        state = STATE_PAUSED;
                        if (oldState != state) {
                            broadcastStateChange();
                            postPausedNotification();

                            Arrays.fill(finished, false);
                        }
                        continue;
                    }
                    // On resume, warmupCount is refilled if it was used up, so the first two
                    // blocks after a pause are dropped too.
                    state = STATE_BEGIN_RECORDING;
                    if (oldState != state) {
                        broadcastStateChange();
                        postRecordingNotification();

                        if (warmupCount <= 0) {
                            warmupCount = 2;
                        }
                    }

                    if (warmupCount > 0) {
                        warmupCount--;
                        continue;
                    }

                    finished[bufferIndex] = true;
                    bufferIndex++;
                    bufferIndex = bufferIndex % buffers.length;
                    if (!finished[bufferIndex]) {
                        continue;
                    }
                    finished[bufferIndex] = false;

                    // A negative result counts as an encode error; the block is lost and four
                    // consecutive failures are skipped, the fifth ends the loop with ERROR_ENCODE.
                    // Every later path that reaches the silence check resets the count.
                    int encodeRet = encoder.encode(buffers[bufferIndex], actualReadArr[bufferIndex]);
                    if (encodeRet < 0) {
                        Log.d(TAG, "encode error: " + encodeRet);
                        //retry later
                        if (++encodeErrorCount < 5) {
                            continue;
                        }
                        errorCode = ERROR_ENCODE;
                        break;
                    }

                    sampleCount += actualReadArr[bufferIndex];
                    fileSize += encodeRet;
                    durationSeconds = ((double) sampleCount) / sampleRate;

                    //check max file size;
                    if (maxFileSize > 0 && fileSize + bufferSize >= maxFileSize) {
                        if (fileSize + bufferSize >= maxFileSize) {
                            Log.d(TAG, "max file size: " + fileSize + ", " + maxFileSize + ", " + bufferSize);
                            errorCode = ERROR_MAX_SIZE;
                            break;
                        }
                    }

                    // Quiet blocks start a timer. The recorder is rebuilt only after at least 10
                    // quiet blocks and more than 5 s since the first one. Eleven loud blocks in a
                    // row are needed to clear it; each quiet block sets the loud count back to
                    // zero, so short bursts keep the timer running.
                    if (!processSamples(buffers[bufferIndex], actualReadArr[bufferIndex])) {
                        zeroCount++;
                        if (zeroCount == 1) {
                            zeroTime = System.currentTimeMillis();
                        }
                        if (zeroCount < 10 || System.currentTimeMillis() - zeroTime <= 5000) {
                            encodeErrorCount = 0;
                            nonZeroCount = 0;
                            continue;
                        }
                        // silence for too long: the audio source may be stuck
                        recreateAudioRecord();
                        Thread.sleep(1000);
                        zeroTime = 0;
                        encodeErrorCount = 0;
                        zeroCount = 0;
                        nonZeroCount = 0;
                        continue;
                    } else {
                        if (zeroCount > 0 && ++nonZeroCount > 10) {
                            zeroTime = 0;
                            encodeErrorCount = 0;
                            zeroCount = 0;
                            nonZeroCount = 0;
                            continue;
                        }
                        encodeErrorCount = 0;
                        continue;
                    }
                } catch (MicOccupiedException e) {
                    ErrorReporter.logException(e);
                    errorCode = ERROR_NOTALLOWED;
                    break;
                } catch (Exception e) {
                    ErrorReporter.logException(e);
                    errorCode = ERROR_RECORD;
                    break;
                }
            }
            // The encoder is flushed however the loop ended; its trailing bytes are counted and a
            // final progress event is sent unless the task was cancelled.
            int ret = encoder.flush();
            if (!cancelled && ret > 0) {
                fileSize += ret;
                postFileProgress((int) getDurationSeconds(), fileSize);
            }
            return errorCode;
        }

        /**
         * Rebuilt with the same rate, channel, format and buffer size as in initAudioRecord; an
         * exception here reaches recordLoop's handler and ends the loop with ERROR_RECORD.
         */
        public final void recreateAudioRecord() {
            Log.d(TAG, "recreate audiorecord after all zero read");
            stopAudioRecord();

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
            audioRecord.startRecording();
        }

        public final void stopAudioRecord() {
            if (audioRecord != null) {
                try {
                    // release runs in finally even if stop throws, and the field is cleared, so a
                    // later readSamples returns -1.
                    audioRecord.stop();
                } catch (Exception e) {
                    Log.d(TAG, "stop audiorecord error: " + e.getMessage(), e);
                } finally {
                    audioRecord.release();
                    audioRecord = null;
                }
            }
        }

        /**
         * Opens the recorder, then runs one encoder session per pass of the loop: a restart
         * request deletes the file and starts over, and any other result ends the loop. errorCode
         * here is the service's field, which broadcastStateChange sends.
         */
        @Override
        public void run() {
            Log.d(TAG, "recording thread begin run");
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            } catch (Exception e) {
                Log.d(TAG, "set priority THREAD_PRIORITY_URGENT_AUDIO fail: " + e.getMessage());
            }

            try {
                errorCode = initAudioRecord();
                if (errorCode != ERROR_NONE) {
                    ErrorReporter.reportStartError(appContext, errorCode);
                    return;
                }

                while (true) {
                    //init encoder
                    warmupCount = 2;

                    // A restart discards the current file: the encoder is closed, the file deleted
                    // and any pause cleared before the encoder opens the same path again.
                    if (restartRequested) {
                        restartRequested = false;

                        if (encoder != null) {
                            encoder.close();
                        }

                        File destFile = new File(filePath);
                        destFile.delete();

                        warmupCount = 2;
                        pauseRequested = false;
                    }
                    try {
                        // A failure to open the output file ends the thread with
                        // ERROR_CREATE_FILE; the finally block still runs.
                        fileSize = encoder.open(appContext, filePath, bufferSize);
                    } catch (Exception e) {
                        ErrorReporter.logException(e);
                        errorCode = ERROR_CREATE_FILE;
                        return;
                    }

                    sampleCount = 0;
                    durationSeconds = 0;
                    lastReportedDuration = -1;
                    startTime = System.currentTimeMillis();
                    // Each session, including one after a restart, gets a new timestamp, and
                    // counters and duration start again from zero.
                    recordSession = startTime;
                    //begin recording
                    broadcastStateChange();
                    postRecordingNotification();

                    acquireWakeLock();
                    errorCode = recordLoop();

                    // A cancelled task leaves without reporting; its finally block neither stops
                    // the service nor releases the wake lock.
                    if (cancelled) {
                        break;
                    }

                    if (restartRequested)
                        continue;

                    if (errorCode == ERROR_NONE) {
                        onRecordingEnded();
                    } else {
                        ErrorReporter.reportRecordError(appContext, errorCode);
                        onRecordingFailed();
                    }
                    break;
                }
            } catch (Throwable e) {
                Log.d(TAG, "recording thread got exception: " + e.getMessage(), e);
                ErrorReporter.logException(e);
                if (!cancelled) {
                    if (isRecording()) {
                        onRecordingFailed();
                    }
                }
            } finally {
                // A cancelled task leaves the wake lock to the task that replaced it.
                if (!cancelled) {
                    releaseWakeLock();
                }

                // The recorder and encoder are closed on every exit, and an empty output file is
                // deleted.
                stopAudioRecord();
                encoder.close();

                File destFile = new File(filePath);
                if (destFile.exists() && destFile.length() <= 0) {
                    destFile.delete();
                }
                // Only the task that was not replaced sets STATE_STOP, broadcasts it and stops the
                // service.
                if (!cancelled) {
                    stopRecordingService();
                }

                Log.d(TAG, "recording thread END");
            }
        }
    }

    private static final int FOREGROUND_NOTIFICATION_ID = 1200;
    public NotificationManager notificationManager;
    public PowerManager.WakeLock wakeLock;

    /**
     * Partial wake lock with no timeout; the CPU keeps running with the screen off. It is released
     * in the finally block of the recording thread that was not cancelled.
     */
    public final synchronized void acquireWakeLock() {
        if (wakeLock != null) {
            wakeLock.acquire();
        }
    }

    /**
     * Clears the field after releasing, so acquireWakeLock does nothing until onCreate makes a new
     * lock.
     */
    public final synchronized void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }

    /**
     * Codes returned by initAudioRecord (besides 100 + value) and recordLoop; run stores them in
     * errorCode, which is broadcast as PARAM_ERROR_CODE.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_NOTALLOWED = 1;
    public static final int ERROR_RECORD = 2;
    public static final int ERROR_MAX_SIZE = 3;
    public static final int ERROR_ENCODE = 6;
    public static final int ERROR_CREATE_FILE = 7;

    public final void stopRecordingService() {
        state = STATE_STOP;
        broadcastStateChange();
        stopSelf();
    }

    /**
     * A null intent or one with another action counts as a non-start request and stops the service
     * only when it is not recording. START_NOT_STICKY keeps the system from recreating the service
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundCompat();

        int actionType = intent == null ? 0 : intent.getIntExtra("action_type", 0);
        if (actionType == ACTION_START) {
            String filePath = intent.getStringExtra("path");
            long maxFileSize = intent.getLongExtra("max_file_size", 0);
            int sampleRate = intent.getIntExtra("sample_rate", 44100);
            int encodeType = intent.getIntExtra("encode_type", ENCODE_MP3);

            startRecordingLocal(filePath, maxFileSize, sampleRate, encodeType);
            manualStart = false;
        } else if (!isRecording()) {
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    /**
     * A thread that is still running is cancelled and interrupted but not joined; it may run
     * briefly beside the new one, sharing the service's flags and counters. state is set before
     * the thread starts, so isRecording is true at once.
     */
    public final void startRecordingLocal(String filePath, long maxFileSize, int sampleRate, int encodeType) {
        Log.d(TAG, "Robin: localStartRecording: " + filePath);
        if (recordingThread != null) {
            Log.d(TAG, "old thread is still running");
            ErrorReporter.reportThreadStillRunning(this);

            recordingTask.setCancelled(true);
            recordingThread.interrupt();
        }

        this.filePath = filePath;
        errorCode = ERROR_NONE;

        AudioEncoder encoder;
        // Any encode type other than ENCODE_AAC, including unknown values, selects MP3.
        if (encodeType == ENCODE_AAC) {
            encoder = new AacEncoder();
        } else {
            encoder = new Mp3Encoder();
        }

        recordingTask = new RecordingTask(filePath, maxFileSize, encoder, sampleRate);
        recordingThread = new Thread(recordingTask);

        state = STATE_BEGIN_RECORDING;
        levelBuffer.clear();
        recordingThread.start();
    }

    public final void onRecordingFailed() {

    }

    public void setPauseRequested(boolean pauseRequested) {
        this.pauseRequested = pauseRequested;
    }

    public void setRestartRequested(boolean restartRequested) {
        this.restartRequested = restartRequested;
    }

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    /**
     * Both notification posts run on the main thread through the handler, because recordLoop calls
     * them from the recording thread.
     */
    public final void postPausedNotification() {
        handler.post(this::showPausedNotification);
    }

    public final void postRecordingNotification() {
        handler.post(this::showRecordingNotification);
    }

    /**
     * Replaces the foreground notification under the same ID. When
     * RecorderPreference.isUnsupported is true, API 27+ uses a custom view on the silent channel,
     * API 26 an empty Notification, and older versions a transparent icon; otherwise an ongoing
     * notification on the recorder channel is used.
     */
    private void showRecordingNotification() {
        if (destroyed) return;

        Intent notifyIntent = new Intent(getApplicationContext(), MainActivity.class);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0,
                notifyIntent,
                AppUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationHelper.Builder builder = new NotificationHelper.Builder(this, RECORDER_CHANNEL_ID);
        builder.setOngoing(false);

        Notification notifyRecord;
        if (RecorderPreference.isUnsupported(appContext)) {
            if (Build.VERSION.SDK_INT >= 27) {
                createSilentChannel();
                NotificationHelper.Builder builderTransparent = new NotificationHelper.Builder(this, NOTIFY_CHANNEL_TRANSPARENT);
                RemoteViews fakeView = new RemoteViews(appContext.getPackageName(), R.layout.notification_fake);
                notifyRecord = builderTransparent.setPriority(Notification.PRIORITY_HIGH)
                        .setSmallIcon(R.drawable.ic_stt)
                        .setContent(fakeView)
                        .setTicker(getString(R.string.notification_recording))
                        .setAutoCancel(true)
                        .build();
            } else if (Build.VERSION.SDK_INT == 26) {
                notifyRecord = new Notification();
            } else {
                builder.setContentIntent(pendingIntent)
                        .setSmallIcon(android.R.color.transparent, 0)
                        .setPriority(Notification.PRIORITY_MIN);
                notifyRecord = builder.build();
                // Assigning flags replaces every flag the builder set, leaving only auto-cancel.
                notifyRecord.flags = Notification.FLAG_AUTO_CANCEL;
            }
        } else {
            if (Build.VERSION.SDK_INT >= 26) {
                createRecorderChannel();
            } else {
                builder.setPriority(Notification.PRIORITY_DEFAULT)
                        .setSound(null);
            }

            notifyRecord = builder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_stt)
                    .setTicker(getString(R.string.notification_recording))
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notification_recording))
                    .build();
            // This assignment likewise drops the auto-cancel flag set by the builder, leaving only
            // no-clear and ongoing-event.
            notifyRecord.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        }

        startForeground(FOREGROUND_NOTIFICATION_ID, notifyRecord);
    }

    private static final String NOTIFY_CHANNEL_TRANSPARENT = "RecorderStateSilent";

    /**
     * Builds the same variants as showRecordingNotification but with the paused text and no
     * ticker.
     */
    private void showPausedNotification() {
        if (destroyed)
            return;

        Intent notifyIntent = new Intent(getApplicationContext(), MainActivity.class);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0,
                notifyIntent,
                AppUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationHelper.Builder builder = new NotificationHelper.Builder(this, RECORDER_CHANNEL_ID);
        Notification notifyRecord;
        if (RecorderPreference.isUnsupported(appContext)) {
            if (Build.VERSION.SDK_INT >= 27) {
                createSilentChannel();
                NotificationHelper.Builder builderTransparent = new NotificationHelper.Builder(this, NOTIFY_CHANNEL_TRANSPARENT);
                RemoteViews fakeView = new RemoteViews(appContext.getPackageName(), R.layout.notification_fake);
                notifyRecord = builderTransparent.setPriority(Notification.PRIORITY_HIGH)
                        .setSmallIcon(R.drawable.ic_stt)
                        .setContent(fakeView)
                        .setAutoCancel(true)
                        .build();
            } else if (Build.VERSION.SDK_INT == 26) {
                notifyRecord = new Notification();
            } else {
                builder.setContentIntent(pendingIntent)
                        .setSmallIcon(android.R.color.transparent, 0)
                        .setPriority(Notification.PRIORITY_MIN);
                notifyRecord = builder.build();
                notifyRecord.flags = Notification.FLAG_AUTO_CANCEL;
            }
        } else {
            if (Build.VERSION.SDK_INT >= 26) {
                createRecorderChannel();
            } else {
                builder.setPriority(Notification.PRIORITY_DEFAULT)
                        .setSound(null);
            }

            notifyRecord = builder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_stt)
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notify_record_paused))
                    .build();
            notifyRecord.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        }

        startForeground(FOREGROUND_NOTIFICATION_ID, notifyRecord);
    }

    /**
     * Default importance for the normal recording notification; the silent channel below uses
     * minimum importance.
     */
    public final void createRecorderChannel() {
        NameUtil.createChannel(notificationManager, RECORDER_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public final void createSilentChannel() {
        NameUtil.createChannel(notificationManager, NOTIFY_CHANNEL_TRANSPARENT, NotificationManager.IMPORTANCE_MIN);
    }

    public boolean manualStart = false;

    public long getFileSize() {
        return fileSize;
    }

    public long getDurationSeconds() {
        return (long) durationSeconds;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    /**
     * Paused counts as recording, so a paused session still blocks the stopSelf in onStartCommand.
     */
    public boolean isRecording() {
        return state == STATE_BEGIN_RECORDING || state == STATE_PAUSED;
    }

    // returns false when the block is near silence
    public final boolean processSamples(short[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += Math.abs(data[i]);
        }

        float amplitude = (float) sum / length;
        postAmplitude(amplitude);

        long sec = getDurationSeconds();

        if (sec != lastReportedDuration) {
            postFileProgress((int) sec, fileSize);
            lastReportedDuration = sec;
        }

        return !(amplitude < 2.0F);
    }

    /**
     * Progress and amplitude are posted to the handler so that they are broadcast on the main
     * thread.
     */
    public void postFileProgress(int sec, long fileSize) {
        handler.post(() -> broadcastFileProgress(sec, fileSize));
    }

    public void postAmplitude(float amplitude) {
        handler.post(() -> broadcastAmplitude(amplitude));
    }

    /**
     * While MainActivity.isPaused() is true, progress events are dropped, unlike amplitudes, which
     * are buffered.
     */
    private void broadcastFileProgress(int sec, long fileSize) {
        if (MainActivity.isPaused()) return;

        if (destroyed) {
            return;
        }

        Intent intent = new Intent(ACTION_RECORD);
        intent.putExtra("PARAM_EVENT", MSG_EVENT_FILE_SIZE);
        intent.putExtra("PARAM_DURATION", sec);
        intent.putExtra("PARAM_SIZE", fileSize);
        intent.putExtra("PARAM_RECORD_SESSION", recordSession);
        intent.setPackage(APP_PACKAGE);
        sendBroadcast(intent);
    }

    /**
     * While MainActivity.isPaused() is true, amplitudes are stored in levelBuffer; the next
     * broadcast attaches the drained levels as PARAM_AMPLITUDE_BATH next to the current value.
     */
    private void broadcastAmplitude(float amplitude) {
        if (destroyed) {
            return;
        }

        if (MainActivity.isPaused()) {
            levelBuffer.add(amplitude);
        } else {
            float[] levels = levelBuffer.drain();

            Intent intent = new Intent(ACTION_RECORD);
            intent.putExtra("PARAM_EVENT", MSG_EVENT_AMPLITUDE);
            intent.putExtra("PARAM_AMPLITUDE", amplitude);
            intent.putExtra("PARAM_RECORD_SESSION", recordSession);
            if (levels != null) {
                intent.putExtra("PARAM_AMPLITUDE_BATH", levels);
            }
            intent.setPackage(APP_PACKAGE);
            sendBroadcast(intent);
        }
    }
}
