package com.milelia.voice.nonstop.wav;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.milelia.voice.nonstop.MainActivity;
import com.milelia.voice.nonstop.R;
import com.milelia.voice.nonstop.mp3.RecorderPreference;
import com.milelia.voice.nonstop.base.BaseRecorderService;

import unnamed.CallStateListener;
import unnamed.NameUtil;
import unnamed.NotificationHelper;
import unnamed.AppUtils;
import unnamed.WavRecorder;

/**
 * 녹음 서비스.
 */
public class RecordServiceWAV extends Service {
    /**
     * 서비스의 전체 액션 중에서 작업의 시작/정지를 결정하는 'extra' 정보.
     */
    public static String EXTRA_ACTION = "action";

    /**
     * 녹음의 시작 액션.
     */
    public static int ACTION_START = 1;

    public static int ACTION_PAUSE = 3;
    public static int ACTION_RESUME = 4;

    /**
     * 녹음 파일명.
     */
    public static String fileName;

    /** 샘플레이트 */
    public static int sampleRate = 44100;
    /** 녹음 채널 */
    public static int channel = 16;

    /**
     * 녹음 중 여부.
     */
    public static boolean isRecording;

    /** 녹음기 */
    public WavRecorder recorder;

    public Context context;

    /** 전화 감지 */
    public TelephonyManager telephonyManager;

    /** 알림 관리자 */
    public NotificationManager notificationManager;

    public static RecordServiceWAV instance;

    // 생성하고 바로 시작했는지 여부
    public boolean justCreated = false;
    /**
     * Built with this service at field initialisation. It is registered in onCreate and
     * unregistered in onDestroy.
     */
    public final PhoneStateListener phoneStateListener = new CallStateListener(this);

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
        justCreated = true;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        context = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregisters the call-state listener so the telephony service no longer calls back into
        // this service after it is destroyed.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        NameUtil.reset();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onCreate has just called startForegroundNotification, so the first command skips it.
        // Every later command calls it again, so each start command sets up the foreground
        // notification anew.
        if (justCreated) {
            justCreated = false;
        } else {
            startForegroundNotification();
        }

        if (intent != null) {
            Bundle bundle = intent.getExtras();

            if (bundle != null && bundle.containsKey(EXTRA_ACTION)) {
                // A missing or non-int value reads as 0. Any action other than 1, 3 or 4,
                // including 0, falls through to the stop branch.
                int action = bundle.getInt(EXTRA_ACTION, 0);

                // 녹음을 시작한다.
                if (action == ACTION_START) {
                    // These keys must match the ones written in start(), including the spelling
                    // "chanel". A missing key reads as 0.
                    channel = bundle.getInt("chanel");
                    sampleRate = bundle.getInt("sample_rate");
                    fileName = bundle.getString("file_name");
                    // Each start builds a new recorder and replaces the field. The previous
                    // recorder is not stopped here.
                    setRecorder(new WavRecorder(this));
                    getRecorder().setFileName(fileName);
                    getRecorder().setChannel(channel);
                    getRecorder().setSampleRate(sampleRate);
                    getRecorder().start();
                    isRecording = true;
                    // Ends a running MP3 recording, so only the WAV recorder uses the microphone.
                    BaseRecorderService.requestStop(true);

                    // Removes a leftover "stopped" notice (id 1300) when a new recording begins.
                    cancelStoppedNotification();
                } else if (action == ACTION_RESUME) {
                    getRecorder().resume();
                    showRecordingNotification();
                } else if (action == ACTION_PAUSE) {
                    getRecorder().pause();
                } else {
                    // 정지
                    stopRecording();
                }
            }
        } else {
            // 인텐트 없이 재시작된 경우
            showRestartNotification();
            // This branch runs only on that sticky restart. No recording is resumed here; the user
            // only gets the restart notice.
            NameUtil.handleServiceRestart(this);
        }
        // Set on every command, including the sticky restart. onDestroy does not clear it.
        instance = this;
        // START_STICKY lets the system recreate the service after it is killed and call this
        // method with a null intent, which is the restart branch below.
        return START_STICKY;
    }

    /**
     * 녹음 정지 알림.
     */
    public void notifyStopped() {
        NotificationHelper.Builder builder = new NotificationHelper.Builder(this, "RecorderState");
        if (!RecorderPreference.isUnsupported(context)) {
            builder.setSmallIcon(R.drawable.ic_stt);

            builder.setTicker(getString(R.string.notification_stopped));
            builder.setSound(null);
            builder.setAutoCancel(true);
            builder.setOngoing(true);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getString(R.string.notification_stopped));

            Notification notification = builder.build();
            // Assigning flags replaces every flag the builder set. Only FLAG_AUTO_CANCEL is left,
            // so the setOngoing(true) above has no effect and the user can dismiss this notice.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // Id 1300 is shared with notifyStoppedWithTimestamp and is removed by
            // cancelStoppedNotification.
            notificationManager.notify(1300, notification);
        }
    }

    public void startForegroundNotification() {

        // Below O this does nothing, so the service is not in the foreground until a recording or
        // paused notification calls startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // From O on, the channel must exist before a notification is posted to it.
            NameUtil.createChannel(notificationManager, "ForegroundService", NotificationManager.IMPORTANCE_MIN);
            Notification.Builder builder = new Notification.Builder(this,
                    "ForegroundService");
            builder.setSmallIcon(R.drawable.ic_stt);

            // Id 1200 is also used by the recording and paused notifications, so each of them
            // replaces this one.
            startForeground(1200, builder.build());
        }
    }

    public final void showRestartNotification() {
        // Creates the "RecorderState_Stop" channel that the builder below posts to.
        createStopChannel();
        NotificationHelper.Builder builder = new NotificationHelper.Builder(this, "RecorderState_Stop");
        builder.setSmallIcon(R.drawable.ic_stt);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        builder.setOngoing(true);
        builder.setContentTitle(getString(R.string.notify_recording_restart_title));
        builder.setContentText(getString(R.string.notify_recording_restart_content));
        Notification notification = builder.build();
        // Id 1400 is separate from 1300, so a restart notice and a stopped notice can be shown
        // together.
        notificationManager.notify(1400, notification);
    }

    public final void createRecordingChannel() {
        NameUtil.createChannel(
                notificationManager,
                "RecorderState",
                NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * 녹음 진행 알림.
     */
    public void showRecordingNotification() {
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, AppUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationHelper.Builder builder = new NotificationHelper.Builder(this, "RecorderState");
        Notification notification;

        if (!RecorderPreference.isUnsupported(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createRecordingChannel();

                builder.setContentIntent(contentIntent);
                builder.setSmallIcon(R.drawable.ic_stt);
                builder.setTicker(getString(R.string.notification_recording));
                builder.setAutoCancel(true);
                builder.setOngoing(true);
                builder.setContentTitle(getString(R.string.app_name));
                builder.setContentText(getString(R.string.notification_recording));
                notification = builder.build();
                // The flag assignment drops auto-cancel and keeps the notice ongoing and not
                // clearable while recording.
                notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            } else {
                builder.setPriority(Notification.PRIORITY_DEFAULT);
                builder.setContentIntent(contentIntent);
                builder.setSmallIcon(R.drawable.ic_stt);
                builder.setTicker(getString(R.string.notification_recording));
                builder.setSound(null);
                builder.setAutoCancel(true);
                builder.setOngoing(true);
                builder.setContentTitle(getString(R.string.app_name));
                builder.setContentText(getString(R.string.notification_recording));
                notification = builder.build();
                notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            }
        } else {
            // 알림 숨김 설정: 눈에 띄지 않는 알림으로 포그라운드 유지
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // Creates the silent channel before builder2 uses it.
                createSilentChannel();
                NotificationHelper.Builder builder2 = new NotificationHelper.Builder(this, "RecorderStateSilent");
                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_fake);

                builder2.setPriority(Notification.PRIORITY_HIGH);
                builder2.setSmallIcon(R.drawable.ic_stt);
                builder2.setCustomContentView(contentView);
                builder2.setTicker(getString(R.string.notification_recording));

                builder2.setOngoing(true);
                notification = builder2.build();
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                // On API 26 exactly, an empty Notification with no channel is passed to
                // startForeground.
                notification = new Notification();
            } else {
                builder.setContentIntent(contentIntent);
                builder.setPriority(Notification.PRIORITY_MIN);
                // With a transparent small icon, the pre-O notice shows no visible icon.
                builder.setSmallIcon(android.R.color.transparent, 0);
                notification = builder.build();
            }
        }

        // Every branch above assigns notification before this call.
        startForeground(1200, notification);
    }

    public final void cancelStoppedNotification() {
        notificationManager.cancel(1300);
    }

    public final void createSilentChannel() {
        NameUtil.createChannel(notificationManager, "RecorderStateSilent", NotificationManager.IMPORTANCE_MIN);
    }

    /**
     * 녹음 일시정지 알림.
     */
    public void showPausedNotification() {
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, AppUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationHelper.Builder builder = new NotificationHelper.Builder(this, "RecorderState");
        Notification notification;

        if (!RecorderPreference.isUnsupported(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createRecordingChannel();

                builder.setContentIntent(contentIntent);
                builder.setSmallIcon(R.drawable.ic_stt);

                builder.setAutoCancel(true);
                builder.setOngoing(true);
                builder.setContentTitle(getString(R.string.app_name));
                builder.setContentText(getString(R.string.notify_record_paused));
                notification = builder.build();
                notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            } else {
                builder.setContentIntent(contentIntent);
                builder.setPriority(Notification.PRIORITY_DEFAULT);
                builder.setSmallIcon(R.drawable.ic_stt);
                builder.setSound(null);
                builder.setAutoCancel(true);
                builder.setOngoing(true);
                builder.setContentTitle(getString(R.string.app_name));
                builder.setContentText(getString(R.string.notify_record_paused));
                notification = builder.build();
                notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            }
        } else {
            // 알림 숨김 설정: 눈에 띄지 않는 알림으로 포그라운드 유지
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                createSilentChannel();
                NotificationHelper.Builder builder2 = new NotificationHelper.Builder(this, "RecorderStateSilent");
                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_fake);

                builder2.setPriority(Notification.PRIORITY_HIGH);
                builder2.setSmallIcon(R.drawable.ic_stt);
                builder2.setCustomContentView(contentView);

                builder2.setOngoing(true);
                notification = builder2.build();
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                notification = new Notification();
            } else {
                builder.setContentIntent(contentIntent);
                builder.setSmallIcon(android.R.color.transparent, 0);
                builder.setPriority(Notification.PRIORITY_MIN);
                notification = builder.build();
                // Unlike the recording variant, the pre-O hidden paused notice can be dismissed by
                // the user.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
            }
        }

        startForeground(1200, notification);
    }

    public void notifyStoppedWithTimestamp() {
        createStopChannel();

        NotificationHelper.Builder builder = new NotificationHelper.Builder(this, "RecorderState_Stop");
        if (!RecorderPreference.isUnsupported(context)) {
            builder.setSmallIcon(R.drawable.ic_stt);

            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setDefaults(Notification.DEFAULT_ALL);

            builder.setTicker(getString(R.string.notification_stopped));
            // The stopped time is stamped on the notice, which notifyStopped does not do.
            builder.setWhen(System.currentTimeMillis());
            builder.setOngoing(true);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getString(R.string.notification_stopped));

            Notification notification = builder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(1300, notification);
        }
    }

    public final void createStopChannel() {
        NameUtil.createChannel(notificationManager, "RecorderState_Stop", NotificationManager.IMPORTANCE_HIGH);
    }

    // 녹음기 종료
    public final void stopRecording() {
        // The recorder is null if no start command has run, for example a stop after a sticky
        // restart.
        if (getRecorder() != null) {
            getRecorder().stop();
        }
        isRecording = false;
        // Posts the stopped notice only when notifications are not hidden. The foreground
        // notification is left in place.
        notifyStopped();
    }

    public WavRecorder getRecorder() {
        return recorder;
    }

    public void setRecorder(WavRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * 녹음을 시작한다.
     */
    public static void start(Context context, String fileName, int channel, int sample_rate) {
        Intent intent = new Intent(context, RecordServiceWAV.class);
        intent.putExtra(EXTRA_ACTION, ACTION_START);
        intent.putExtra("file_name", fileName);
        intent.putExtra("chanel", channel);
        intent.putExtra("sample_rate", sample_rate);
        // All recording parameters travel as extras and are read back in onStartCommand.
        AppUtils.startServiceCompat(context, intent);
    }
}
