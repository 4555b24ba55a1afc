/*
 * Drives the main recording screen: recording is started and stopped through static
 * BaseRecorderService calls or RecordServiceWAV intents, and the screen is redrawn from
 * ACTION_RECORD broadcasts carrying event type, state, duration, size and amplitude extras. A
 * static Handler lets any code post numbered messages through sendServiceMessage that show
 * warnings, show or hide free space, or reset the layout; it is nulled in onDestroy. Start and
 * stop show a loading overlay guarded by 10-second timeout runnables that later state broadcasts
 * cancel. A finished file is stored in VoiceDatabase directly or after a rename dialog. Bookmarks
 * live in NameUtil.bookmarks, and IronSource banners, interstitials and an exit dialog are managed
 * alongside.
 */
package com.milelia.voice.nonstop;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.milelia.voice.nonstop.base.BaseRecorderService;
import com.milelia.voice.nonstop.mp3.RecorderPreference;
import com.milelia.voice.nonstop.soundvisualizer.RecorderVisualizerView;
import com.milelia.voice.nonstop.wav.RecordServiceWAV;
import com.util.lib.iap.IAPActivity;

import java.io.File;
import java.util.Locale;

import unnamed.AdManager;
import unnamed.AdUtils;
import unnamed.AnimationEndListener;
import unnamed.AppInitializer;
import unnamed.AppUtils;
import unnamed.FileItem;
import unnamed.FileNameUtils;
import unnamed.NameUtil;
import unnamed.PermissionUtil;
import unnamed.ResourceUtils;
import unnamed.SdkHelper;
import unnamed.StartupTask;
import unnamed.StorageUtil;
import unnamed.VoiceDatabase;

public class MainActivity extends IAPActivity {
    /**
     * Request codes read by onRequestPermissionsResult: 1122 belongs to the launch-time request in
     * onCreate, 1133 goes straight to startRecording without reading the results, and 1199 is
     * passed by the record button and starts recording once the microphone is granted.
     */
    private static final int PERMISSION_REQ_REC = 1122;
    private static final int PERMISSION_REQ_START_RECORD = 1133;
    private static final int PERMISSION_REQ_RECORD_HOME = 1199;
    /**
     * Preferences file and boolean key holding the exit dialog's never-show-again checkbox;
     * onBackPressed skips the dialog while the key is true.
     */
    public final String prefName = "commons_pref";
    public final String exitKey = "EXIT_APP_SEL_call_recorder";
    /**
     * Set by the exit dialog's Yes button just before finish(); a back press seen while it is true
     * clears it and takes the direct exit path.
     */
    public boolean exitConfirmed = false;
    public int retryCount = 0;
    /**
     * Static flag read through isPaused(); true from onPause until the next onResume.
     */
    public static boolean paused;
    /**
     * Static target of sendServiceMessage, created in onCreate and set to null in onDestroy, so
     * messages sent while no activity holds it are dropped.
     */
    public static Handler messageHandler;
    public Handler delayHandler;
    public IronSourceBannerLayout bannerLayout;
    public boolean bannerLoaded = false;
    public AdView adView;
    public SdkHelper sdkHelper;
    /**
     * Assigned only in initAdsAndBanner, after the banner-permission check; the ad listeners post
     * through it to get their view work onto the main thread.
     */
    public Handler mainHandler;
    /**
     * Set in onDestroy and checked first by ServiceMessageHandler, so messages still queued
     * afterwards change no views.
     */
    public boolean destroyed;
    /**
     * Navigation held back while an interstitial shows; the interstitial listener runs it once on
     * close or show failure and then clears it.
     */
    public Runnable pendingAction;
    public Context appContext;
    public AlertDialog exitDialog;

    public String storageDir;
    /**
     * Prefix of the free-space line, loaded in onCreate; empty until then.
     */
    public String storageInfoLabel = "";
    /**
     * Path of the file being or last recorded; hasCurrentFile compares it with
     * NameUtil.currentFile, and a successful rename replaces it.
     */
    public String currentFilePath;
    /**
     * Latest nonzero session id seen in a broadcast; onResetConfirmed copies it into
     * pendingSession.
     */
    public long lastRecordSession = 0;
    // Session of a recording reset by the user; its events are ignored.
    public long pendingSession = -1;
    public int[] screenLocation = new int[2];
    public int[] otherLocation = new int[2];
    /**
     * Half-period of the pause-button blink in milliseconds: the button shows for 500 ms, hides
     * for 500 ms, and so on.
     */
    public int pollDelay = 500;
    public Handler blinkHandler = new Handler();

    public LinearLayout bookmarkContainer;
    public TextView addBookmarkText;
    public HorizontalScrollView bookmarkScroll;
    public ImageView swipeLeftIcon, swipeRightIcon;
    /**
     * Left margin of each bookmark chip, also added to a chip's width as the arrow scroll step;
     * loadDimensions sets it, falling back to 15 px.
     */
    public int bookmarkMargin;
    public int bookmarkTextSize;
    public LinearLayout playlistTab, fileListTab;
    public ImageView recordStartButton, pauseButton, playCurrentButton;
    public ImageView animationImage, infoTabIcon;
    public TextView currentFileText;
    public View resetButton, fileListIcon, deleteRecentView, playRecentView;
    public TextView remainingText;
    public TextView fileSizeText, elapsedTimeText, configInfoText;
    public RecorderVisualizerView visualizer;
    public ViewGroup pauseLayout, fileRecordingInfo, loadingLayout;
    /**
     * Each timeout is posted on a throwaway Handler, so it cannot be removed and is stopped
     * through its cancelled flag instead; a new one cancels the old.
     */
    public StartTimeoutTask startTimeout;
    public StopTimeoutTask stopTimeout;

    /**
     * When an interstitial can be shown, opening the file list waits in pendingAction until the ad
     * closes or fails; otherwise the list opens at once.
     */
    public View.OnClickListener listClickListener = v -> {
        if (isInterstitialReady()) {
            pendingAction = this::openListFile;
            IronSource.showInterstitial(getString(R.string.is_inter_back_player));
        } else {
            openListFile();
        }
    };
    /**
     * Same deferral as listClickListener, for the playlist screen.
     */
    public View.OnClickListener playlistClickListener = v -> {
        if (isInterstitialReady()) {
            pendingAction = this::openPlaylist;
            IronSource.showInterstitial(getString(R.string.is_inter_back_player));
        } else {
            openPlaylist();
        }
    };

    /**
     * Wraps what and arg1 in a Message and posts it to the activity's handler, so callers on any
     * thread reach the main thread; with no handler registered the call does nothing.
     */
    public static void sendServiceMessage(int what, int data) {
        if (messageHandler != null) {
            Message msg = Message.obtain(null, what);
            msg.arg1 = data;
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Created in onCreate, so it runs on the main looper; 0 shows the recording layout, 3 a
     * warning, 4 hides free space, 5 shows it, 28 offers phone storage, 29 warns about the SD
     * card, 30 and 99 clear bookmarks and the visualizer.
     */
    @SuppressLint("HandlerLeak")
    public class ServiceMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (destroyed) return;
            String titleWarning;
            String textWarning;
            switch (msg.what) {
                case 0: {
                    showRecordingLayout();
                    break;
                }
                case 3: {
                    // arg1 picks the text: 1 and 2 use SD-card texts under the warning title, 100
                    // and 101 purchase-failure texts under the failure title, anything else the
                    // storage-full text. Example: sendServiceMessage(3, 2) shows insert_sd_card.
                    if (msg.arg1 == 1) {
                        textWarning = appContext.getString(R.string.check_your_ad_card);
                        titleWarning = appContext.getString(R.string.title_warning);
                    } else if (msg.arg1 == 2) {
                        textWarning = appContext.getResources().getString(R.string.insert_sd_card);
                        titleWarning = appContext.getString(R.string.title_warning);
                    } else if (msg.arg1 == 100) {
                        textWarning = appContext.getString(R.string.error_no_new_name);
                        titleWarning = appContext.getString(R.string.iap_alert_title_failure);
                    } else if (msg.arg1 == 101) {
                        textWarning = appContext.getString(R.string.iap_system_fail);
                        titleWarning = appContext.getString(R.string.iap_alert_title_failure);
                    } else {
                        textWarning = appContext.getString(R.string.storage_is_full);
                        titleWarning = appContext.getString(R.string.title_warning);
                    }
                    showWarningDialog(titleWarning, textWarning);
                    visualizer.clear();
                    break;
                }
                case 4: {
                    hideRemainingInfo();
                    break;
                }
                case 5: {
                    // arg1 1 shows SD-card free space and any other value internal free space;
                    // onCreate sends 1 for a negative storage status and 2 for a positive one.
                    if (msg.arg1 == 1)
                        updateRemainingSpace(1);
                    else
                        updateRemainingSpace(msg.arg1);
                    break;
                }
                case 28: {
                    createStorageCheckDialog();
                    break;
                }
                case 29: {
                    showWarningDialog(getResources().getString(R.string.title_warning), getResources().getString(R.string.error_cant_save_file_sd_card));
                    break;
                }
                // Unlike 99, this also returns the buttons to the idle layout before the shared
                // clearing.
                case 30:
                    clearBookmarks();
                    showStartLayout();
                    visualizer.clear();
                    // falls through to the reset handling
                case 99: {
                    clearBookmarks();
                    visualizer.clear();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Runs until setSampleRateChecked is stored: probes 11025, 16000, 22050 and 44100 Hz, saves
     * each result, and keeps the highest supported rate, since each later supported probe
     * overwrites value. Example: only 16000 and 22050 supported gives 22050; only 11025 gives
     * 11025.
     */
    private void initRecordingSettings() {

        if (!RecorderPreference.isSampleRateChecked(this)) {
            int value = 11025;
            boolean isSupported = NameUtil.isSampleRateSupported(value);
            RecorderPreference.setSampleRateSupported(this, value, isSupported);
            // Zero marks "nothing supported yet", so an unsupported 11025 is never saved as the
            // rate.
            if (!isSupported)
                value = 0;
            isSupported = NameUtil.isSampleRateSupported(16000);
            RecorderPreference.setSampleRateSupported(this, 16000, isSupported);
            if (isSupported)
                value = 16000;
            isSupported = NameUtil.isSampleRateSupported(22050);
            RecorderPreference.setSampleRateSupported(this, 22050, isSupported);
            if (isSupported)
                value = 22050;
            isSupported = NameUtil.isSampleRateSupported(44100);
            RecorderPreference.setSampleRateSupported(this, 44100, isSupported);
            if (isSupported)
                value = 44100;
            // With no rate supported, 44100 is chosen and recorded as supported so the preference
            // always holds a usable value.
            if (value == 0) {
                value = 44100;
                RecorderPreference.setSampleRateSupported(this, value, true);
            }
            RecorderPreference.setSampleRate(this, value);
            RecorderPreference.setSampleRateChecked(this);
            // Probing is posted from the permission callback and may run while the activity is
            // finishing, so the label refresh is skipped then.
            if (!isFinishingOrDestroyed())
                updateConfigInfo();
        }


    }

    /**
     * Posted from onCreate, so it runs after onCreate returns; when banners are not allowed it
     * returns early and mainHandler stays null. An interstitial loads only when AdUtils reports it
     * due, and a banner only once the ads cooldown set by destroyBanner is over.
     */
    private void initAdsAndBanner() {
        if (isFinishingOrDestroyed()) return;
        if (!AdUtils.canShowBanner(this)) return;
        mainHandler = new Handler();
        AdUtils.initIronSource(this);
        if (AdUtils.isOplDue(this)) {
            loadInterstitialAd();
        }

        if (RecorderPreference.isAdsCooldownOver(this)) {
            loadBannerAd(getString(R.string.is_banner_med_exit));
        }
    }

    public final AlertDialog showWarningDialog(String title, String message) {
        return createAlertDialog(title, message, null);
    }

    /**
     * Marks the activity destroyed and drops the static handler first so late messages are
     * ignored, then stops the blink loop and releases the receiver and banner, nulling each so a
     * repeated call skips them.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        messageHandler = null;
        blinkHandler.removeCallbacks(blinkRunnable);
        if (recordReceiver != null) {
            unregisterReceiver(recordReceiver);
            recordReceiver = null;
        }
        if (bannerLayout != null) {
            IronSource.destroyBanner(bannerLayout);
            bannerLayout = null;
            bannerLoaded = false;
        }
        super.onDestroy();
    }

    public static boolean isPaused() {
        return paused;
    }

    @Override
    public void onPause() {
        paused = true;
        if (adView != null) {
            adView.pause();
        }
        IronSource.onPause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        IronSource.onResume(this);
        // A banner the SDK reports destroyed is hidden and discarded; a new one is loaded only if
        // banners are allowed and the click cooldown is over.
        if (bannerLayout != null && bannerLayout.isDestroyed()) {
            bannerLayout.setVisibility(View.GONE);
            bannerLayout = null;

            if (AdUtils.canShowBanner(this) && RecorderPreference.isAdsCooldownOver(this)){
                loadBannerAd(getString(R.string.is_banner_med_exit));
            }
        }
        // The free-space line stays hidden while message 4 has set StorageUtil's hidden flag.
        if (!StorageUtil.isRemainHidden())
            remainingText.setVisibility(View.VISIBLE);

        // Takes the SD-card path minus its last 17 characters as a prefix; the record folder
        // counts as on the card if it equals the card path or contains that prefix, otherwise
        // internal free space is shown.
        String extFolder = StorageUtil.getExtSDCardPath();
        if (extFolder != null)
            extFolder = extFolder.substring(0, extFolder.length() - 17);
        else
            extFolder = "";
        String folderRec = RecorderPreference.getRecordLocation(this);
        String freeSpace;
        if (StorageUtil.getExtSDCardPath() != null && (folderRec.equals(StorageUtil.getExtSDCardPath()) || folderRec.contains(extFolder)))
            freeSpace = StorageUtil.getExtSDCardFreeSpace();
        else
            freeSpace = StorageUtil.getInternalFreeSpace();
        remainingText.setText(storageInfoLabel + " " + freeSpace);

        // Keep-screen-on needs both the preference and an active recording, so returning to an
        // idle screen clears it.
        if (RecorderPreference.isKeepScreenAlwaysOn(this) && BaseRecorderService.isCurrentlyRecording())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        updateConfigInfo();
    }

    /**
     * Runs when the banner is clicked: removes the banner and stores the click time, which
     * isAdsCooldownOver later checks before a new banner is loaded.
     */
    public final void destroyBanner() {
        if (bannerLayout != null) {
            bannerLayout.setVisibility(View.GONE);
            IronSource.destroyBanner(bannerLayout);
            bannerLayout = null;
        }
        RecorderPreference.recordAdsClickedTime(this);
    }

    /**
     * A confirmed exit goes straight back. An exit ad shown by AdManager defers finish() through
     * scheduleFinish. Otherwise the exit dialog appears only if not turned off, banners are
     * allowed and one is loaded, since the dialog hosts that banner. Direct exits bump the exit
     * count, which stops at 3.
     */
    @Override
    public void onBackPressed() {
        if (exitConfirmed) {
            exitConfirmed = false;
            if (RecorderPreference.getExitCount(this) < 3)
                RecorderPreference.setExitCount(this, RecorderPreference.getExitCount(this) + 1);
            super.onBackPressed();
        } else {
            if (AdManager.showExitAd(this)) {
                scheduleFinish();
                return;
            }
            boolean shouldShowExit = !getSharedPreferences(prefName, MODE_PRIVATE).getBoolean(exitKey, false);
            if (shouldShowExit && AdUtils.canShowBanner(this) && isBannerReady()) {
                showExitDialog();
            } else {
                if (RecorderPreference.getExitCount(this) < 3)
                    RecorderPreference.setExitCount(this, RecorderPreference.getExitCount(this) + 1);
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecorderPreference.getFirstOpenTime(this);
        AppInitializer.init(this);
        sdkHelper = new SdkHelper(this);
        sdkHelper.init(null);
        appContext = this;
        destroyed = false;
        // Messages sent later in onCreate are queued on the main looper, so they are handled only
        // after bindViews has filled the view fields.
        messageHandler = new ServiceMessageHandler();
        delayHandler = new Handler();
        // Unregistered in onDestroy.
        AppUtils.registerAppReceiver(this, recordReceiver, new IntentFilter("com.milelia.voice.nonstop.ACTION_RECORD"));
        initIap();
        // AdManager is set up only on a fresh start, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null) {
            AdManager.init(this);
        }
        // The window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.AppTheme_My_Theme_Blue);
        setContentView(R.layout.activity_main);
        PermissionUtil.requestPermissions(this, PERMISSION_REQ_REC);
        new StartupTask(this).execute();
        bindViews();
        storageDir = Environment.getExternalStorageDirectory().toString();
        StorageUtil.init(this, storageDir);
        storageInfoLabel = getString(R.string.storage_infomation);
        try {
            // A negative status sends 5 with arg1 1 (SD-card free space), zero sends 4 (hide the
            // line), and a positive status sends 5 with arg1 2 (internal free space); any
            // exception triggers a storage permission request on Android 6 and later.
            long availableStorage = StorageUtil.getStorageStatus(this);
            if (availableStorage < 0) {
                sendServiceMessage(5, 1);
                NameUtil.updateStorageInfo(this, availableStorage);
            } else if (availableStorage == 0)
                sendServiceMessage(4, -1);
            else {
                sendServiceMessage(5, 2);
                NameUtil.updateStorageInfo(this, availableStorage);
            }
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                PermissionUtil.requestStoragePermission(this);
        }

        // Rebuilds the recording layout when the activity is created while the service is still
        // recording; if paused, it restores the last duration and size from the service and starts
        // the pause blink.
        if (BaseRecorderService.isCurrentlyRecording()) {
            recordStartButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconStopRecordMain));
            pauseLayout.setEnabled(true);
            pauseLayout.setAlpha(1f);
            pauseLayout.setVisibility(View.VISIBLE);
            playCurrentButton.setEnabled(false);
            playCurrentButton.setAlpha(0.5f);
            setPlayRecentVisible(false);
            resetButton.setVisibility(View.VISIBLE);
            fileRecordingInfo.setVisibility(View.VISIBLE);
            currentFilePath = BaseRecorderService.currentFilePath();
            updateCurrentFileText(currentFilePath);
            if (BaseRecorderService.isPausedNow()) {
                updateRecordInfoFromService();
                setBlinkState(0);
            } else {
                addBookmarkText.setVisibility(View.VISIBLE);
            }
        } else {
            // Idle start: controls are disabled and bookmarks from an earlier session are
            // discarded.
            pauseLayout.setEnabled(false);
            pauseLayout.setAlpha(0.5f);
            pauseLayout.setVisibility(View.GONE);
            playCurrentButton.setEnabled(false);
            playCurrentButton.setAlpha(0.5f);
            setPlayRecentVisible(false);
            resetButton.setVisibility(View.GONE);
            visualizer.clear();
            if (NameUtil.bookmarks != null) NameUtil.bookmarks.clear();
        }
        refreshBookmarks();
        // Both steps are posted so they run after onCreate returns.
        new Handler().post(this::runFolderCheck);
        new Handler().post(this::initAdsAndBanner);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both flags default to true, so a permission absent from the result arrays counts as
        // granted.
        boolean isMicrophone = true;
        boolean isWriteSD = true;
        switch (requestCode) {
            case PERMISSION_REQ_REC: {
                for (int i = 0; i < permissions.length; i++) {
                    if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                        isMicrophone = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                        isWriteSD = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    }
                }
                // A granted microphone schedules sample-rate probing; without storage access the
                // user is warned and recording moves to the app's private files folder.
                if (isMicrophone) {
                    checkSampleRatesLater();
                    if (!isWriteSD) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.title_warning)
                                .setMessage(R.string.warning_storage)
                                .setPositiveButton(R.string.text_close, null).show();
                        // Internal app storage needs no external write permission.
                        RecorderPreference.setRecordLocation(this, getFilesDir().getAbsolutePath());
                    }
                }
                break;
            }
            case PERMISSION_REQ_START_RECORD:
                startRecording();
                break;
            // Same handling as 1122, except recording then starts: at once with storage granted,
            // or when the storage warning is dismissed; a denied microphone shows the denial
            // notice.
            case PERMISSION_REQ_RECORD_HOME: {
                for (int i = 0; i < permissions.length; i++) {
                    if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                        isMicrophone = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                        isWriteSD = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    }
                }
                if (isMicrophone) {
                    checkSampleRatesLater();
                    if (!isWriteSD) {
                        // The location is switched before the dialog, so the recording started on
                        // dismiss already uses it.
                        RecorderPreference.setRecordLocation(this, getFilesDir().getAbsolutePath());
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.title_warning)
                                .setMessage(R.string.warning_storage)
                                .setPositiveButton(R.string.text_close, null)
                                .setOnDismissListener(this::onStorageDialogDismiss)
                                .show();
                    } else {
                        startRecording();
                    }
                } else {
                    PermissionUtil.showPermissionDenied(this);
                }
                break;
            }
        }
    }

    private void onStorageDialogDismiss(DialogInterface d) {
        startRecording();
    }

    /**
     * Starts polling every 100 ms through finishRunnable, which finishes only once AdManager
     * reports the exit ad closed.
     */
    public final void scheduleFinish() {
        delayHandler.postDelayed(finishRunnable, 100);
    }

    public final boolean isFinishingOrDestroyed() {
        return isFinishing() || isDestroyed();
    }

    /**
     * Offers the recorded file only after the error dialog is gone.
     */
    private void onErrorDialogDismiss(DialogInterface dialog) {
        openFileAfterRecord();
    }

    /**
     * Ignores other actions. Every nonzero session id updates lastRecordSession before the
     * pendingSession check, and the extra reads as 0 when absent. Event 1 carries a state change,
     * 2 amplitude data, and 3 duration and size.
     */
    public BroadcastReceiver recordReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (action == null || action.isEmpty() || !action.equals("com.milelia.voice.nonstop.ACTION_RECORD")) {
                return;
            }
            int eventType = intent.getIntExtra("PARAM_EVENT", 0);
            long sessionId = intent.getLongExtra("PARAM_RECORD_SESSION", 0);
            if (sessionId != 0) {
                lastRecordSession = sessionId;
            }
            if (sessionId == pendingSession) {
                return;
            }
            switch (eventType) {
                case 1: {
                    int oldState = intent.getIntExtra("PARAM_OLD_STATE", 0);
                    int state = intent.getIntExtra("PARAM_NEW_STATE", 0);
                    int error = intent.getIntExtra("PARAM_ERROR_CODE", 0);
                    // State 0 goes to handleRecordError. A move from 3 to 2 stops the blink and
                    // shows Add bookmark again; any other move into 2 hides the overlay, cancels
                    // the start timeout and shows the recording layout. State 3 starts the blink
                    // and hides Add bookmark.
                    switch (state) {
                        case 0: {
                            handleRecordError(oldState, error);
                            break;
                        }
                        case 2: {
                            if (oldState == 3) {
                                addBookmarkText.setVisibility(View.VISIBLE);
                                setBlinkState(1);
                                NameUtil.showRecordingNotification(context);
                            } else {
                                setLoadingVisible(false);
                                if (startTimeout != null) {
                                    startTimeout.cancel();
                                    startTimeout = null;
                                }
                                showRecordingLayout();
                                NameUtil.showRecordingNotification(context);
                                try {
                                    if (RecorderPreference.isKeepScreenAlwaysOn(MainActivity.this)) {
                                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                        }
                        case 3: {
                            setBlinkState(0);
                            addBookmarkText.setVisibility(View.INVISIBLE);
                            NameUtil.clearSession();
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    int timeElapse = intent.getIntExtra("PARAM_DURATION", 0);
                    long fileSize = intent.getLongExtra("PARAM_SIZE", 0);
                    updateRecordInfo(timeElapse, fileSize);
                    break;
                }
                case 2: {
                    // The optional batch of levels is added before the single amplitude, and
                    // updateVisualizer then redraws once for both.
                    float amplitude = intent.getFloatExtra("PARAM_AMPLITUDE", 0);
                    float[] levels = intent.getFloatArrayExtra("PARAM_AMPLITUDE_BATH");
                    if (levels != null) {
                        visualizer.addAmplitudes(levels);
                    }
                    updateVisualizer(amplitude);
                    break;
                }
                default:
                    break;
            }
        }
    };

    public void updateVisualizer(float amplitude) {
        visualizer.addAmplitude(amplitude);
        visualizer.invalidate();
    }

    /**
     * Toggles the pause button every pollDelay ms and re-posts itself until setBlinkState(1) or
     * onDestroy removes it; the pause layout is clickable only while the button is hidden.
     */
    public Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (pauseButton.getVisibility() == View.VISIBLE) {
                pauseButton.setVisibility(View.INVISIBLE);
                pauseLayout.setEnabled(true);
                blinkHandler.postDelayed(blinkRunnable, pollDelay);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
                pauseLayout.setEnabled(false);
                blinkHandler.postDelayed(blinkRunnable, pollDelay);
            }
        }
    };

    /**
     * Must follow setContentView. It loads the chip dimensions first, then caches the views and
     * attaches the listener fields, which are already initialised because field initialisers run
     * before onCreate.
     */
    public final void bindViews() {
        loadDimensions();
        playCurrentButton = findViewById(R.id.btn_play_current_record);
        pauseLayout = findViewById(R.id.layout_pause_record);
        resetButton = findViewById(R.id.btn_reset_recording);
        bookmarkContainer = findViewById(R.id.ln_bookmark);
        addBookmarkText = findViewById(R.id.tv_add_bookmark);
        bookmarkScroll = findViewById(R.id.horiz_bookmark);
        pauseButton = findViewById(R.id.btn_pause_record);
        animationImage = findViewById(R.id.image_animation);
        playlistTab = findViewById(R.id.tab_setting);
        infoTabIcon = findViewById(R.id.tab_info_app);
        recordStartButton = findViewById(R.id.btn_record_start);
        fileSizeText = findViewById(R.id.tv_record_file_size);
        fileSizeText.setClickable(false);
        visualizer = findViewById(R.id.visualizer);
        fileListTab = findViewById(R.id.tab_file_list);
        elapsedTimeText = findViewById(R.id.tv_elapse_time);
        remainingText = findViewById(R.id.recorder_remain);
        swipeLeftIcon = findViewById(R.id.iv_swipe_left);
        swipeRightIcon = findViewById(R.id.iv_swipe_right);
        currentFileText = findViewById(R.id.tv_current_file_recording);
        fileRecordingInfo = findViewById(R.id.layout_file_recording_info);
        loadingLayout = findViewById(R.id.fl_progress_loading);
        fileListIcon = findViewById(R.id.iv_tab_list);
        deleteRecentView = findViewById(R.id.iv_del_recent_file);
        playRecentView = findViewById(R.id.iv_play_recent_file);
        playRecentView.setOnClickListener(this::onPlayRecentClick);
        deleteRecentView.setOnClickListener(this::onDeleteRecentClick);
        swipeLeftIcon.setOnClickListener(scrollLeftListener);
        swipeRightIcon.setOnClickListener(scrollRightListener);
        addBookmarkText.setOnClickListener(addBookmarkListener);

        pauseLayout.setOnClickListener(pauseClickListener);
        pauseButton.setOnClickListener(pauseClickListener);
        pauseButton.setSoundEffectsEnabled(false);
        pauseLayout.setSoundEffectsEnabled(false);

        infoTabIcon.setOnClickListener(infoClickListener);
        playCurrentButton.setOnClickListener(playClickListener);
        recordStartButton.setOnClickListener(recordClickListener);
        fileListTab.setOnClickListener(listClickListener);
        playlistTab.setOnClickListener(playlistClickListener);
        findViewById(R.id.toolbar_bt_setting).setOnClickListener(this::onSettingsClick);
        configInfoText = findViewById(R.id.tv_config_info);
        resetButton.setOnClickListener(this::onResetClick);
    }

    /**
     * Picks the binary unit from the highest set bit: exp is that bit index divided by 10. For
     * 1536 the top bit is 10, giving exp 1 and 1536/1024, printed as "1.5 KB". Values under 1024
     * return early, so index 0 of " KMGTPE" is unused, and Locale.US keeps a dot as decimal mark.
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
        return String.format(Locale.US, "%.1f %sB", (double) bytes / (1L << (exp * 10)), " KMGTPE".charAt(exp));
    }

    /**
     * Disables both pause targets for 700 ms so a fast second tap is ignored. It then toggles
     * whichever service is recording; the WAV service gets an intent whose action depends on its
     * recorder's current paused state.
     */
    public View.OnClickListener pauseClickListener = v -> {
        pauseLayout.setEnabled(false);
        pauseButton.setEnabled(false);
        pauseButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                pauseButton.setEnabled(true);
                pauseLayout.setEnabled(true);
            }
        }, 700);
        // Pause is only toggled while a recorder service reports a recording.
        if (BaseRecorderService.isCurrentlyRecording())
            BaseRecorderService.requestPause(!BaseRecorderService.isPausedNow());
        else if (RecordServiceWAV.isRecording)
            sendWavCommand(RecordServiceWAV.instance.getRecorder().isPaused()
                    ? RecordServiceWAV.ACTION_RESUME : RecordServiceWAV.ACTION_PAUSE);
    };

    /** Action 2 stops the WAV recording, 3 pauses it and 4 resumes it. */
    private void sendWavCommand(int action) {
        AppUtils.startServiceCompat(this, new Intent(this, RecordServiceWAV.class)
                .putExtra(RecordServiceWAV.EXTRA_ACTION, action));
    }

    /**
     * Starts only when neither service records and the permission check passes, with
     * PERMISSION_REQ_RECORD_HOME for the result. Stopping shows the overlay, arms a 10 s
     * StopTimeoutTask that handleRecordError cancels, and asks both services to stop, the WAV one
     * only if running.
     */
    public View.OnClickListener recordClickListener = v -> {
        if (!BaseRecorderService.isCurrentlyRecording() && !RecordServiceWAV.isRecording) {
            if (PermissionUtil.checkRecordPermission(MainActivity.this, PERMISSION_REQ_RECORD_HOME))
                startRecording();
        } else {
            NameUtil.clearSession();
            showLoading();
            if (stopTimeout != null) {
                stopTimeout.cancel();
            }
            stopTimeout = new StopTimeoutTask();
            new Handler().postDelayed(stopTimeout, 10000);
            BaseRecorderService.requestStop(true);
            if (RecordServiceWAV.isRecording)
                sendWavCommand(2);
        }
    };

    /**
     * Clears the screen and the stop and pause requests, then asks NameUtil for a new file path.
     * An empty path leaves the screen idle; otherwise the overlay shows and a 10 s
     * StartTimeoutTask is armed, which the state-2 broadcast cancels.
     */
    public final void startRecording() {
        resetRecordingUi();
        BaseRecorderService.requestStop(false);
        BaseRecorderService.requestPause(false);
        currentFilePath = NameUtil.createNewFile(getApplicationContext());
        if (!currentFilePath.isEmpty()) {
            showLoading();
            if (startTimeout != null) {
                startTimeout.cancel();
            }
            startTimeout = new StartTimeoutTask();
            new Handler().postDelayed(startTimeout, 10000);
        }
    }

    /**
     * Handles every move into state 0: hides the overlay, cancels the stop timeout, and resets the
     * layout and keep-screen-on. A nonzero error picks a message; with old state 0 only the
     * warning shows, otherwise the file is offered once the dialog closes. ERROR_NONE with a
     * nonzero old state offers the file at once.
     */
    public final void handleRecordError(int oldState, int error) {
        setLoadingVisible(false);
        if (stopTimeout != null) {
            stopTimeout.cancel();
            stopTimeout = null;
        }
        resetToStart();
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ignored) {
        }
        String title = getString(R.string.iap_alert_title_failure);
        String message = null;
        if (error != BaseRecorderService.ERROR_NONE) {
            switch (error) {
                case BaseRecorderService.ERROR_NOTALLOWED:
                    message = getString(R.string.noti_conflict_recorder);
                    break;
                case BaseRecorderService.ERROR_MAX_SIZE:
                    message = getString(R.string.error_size_limit);
                    break;
                case 4:
                    message = getString(R.string.error_pre_recording_running);
                    break;
                case BaseRecorderService.ERROR_CREATE_FILE:
                    message = getString(R.string.err_encoder_init);
                    break;
                default:
                    message = getString(R.string.error_unexpected);
                    break;
            }
        }
        if (message != null) {
            if (oldState == 0) {
                showWarningDialog(title, message);
            } else {
                createAlertDialog(title, message, this::onErrorDialogDismiss);
            }
        } else {
            if (oldState != 0)
                openFileAfterRecord();
        }
    }

    /**
     * Reads duration and size straight from the service; onCreate uses it to fill the paused
     * screen.
     */
    public final void updateRecordInfoFromService() {
        int time = (int) BaseRecorderService.currentDurationSeconds();
        long fileSize = BaseRecorderService.currentFileSize();
        updateRecordInfo(time, fileSize);
    }

    public final void showLoading() {
        setLoadingVisible(true);
    }

    public final void updateCurrentFileText(String path) {
        currentFileText.setText(shortenPath(path));
    }

    /**
     * Posted to the main looper so probing runs after the permission callback returns.
     */
    public final void checkSampleRatesLater() {
        new Handler(Looper.getMainLooper()).post(this::initRecordingSettings);
    }

    /**
     * All three must hold: ads allowed, an interstitial loaded in the SDK, and the back-player
     * placement not capped.
     */
    public final boolean isInterstitialReady() {
        return AdUtils.canShowBanner(this) && IronSource.isInterstitialReady() && !IronSource.isInterstitialPlacementCapped(getString(R.string.is_inter_back_player));
    }

    public final void openListFile() {
        Intent intent = new Intent(this, ListFileActivity.class);
        startActivity(intent);
    }

    public final void openPlaylist() {
        Intent intent = new Intent(appContext, PlaylistActivity.class);
        startActivity(intent);
    }

    /**
     * Acts only while BaseRecorderService records. It clears progress and bookmarks, marks the
     * current session as pendingSession, and asks the service to restart. Example: with
     * lastRecordSession 42, broadcasts tagged 42 are dropped, while those with a new id pass.
     */
    private void onResetConfirmed(DialogInterface dialog, int which) {
        if (BaseRecorderService.isCurrentlyRecording()) {
            visualizer.clear();
            visualizer.invalidate();
            clearBookmarks();
            elapsedTimeText.setText("00:00");
            fileSizeText.setText("0 Kb");
            NameUtil.currentFile.setBookmark(null);
            pendingSession = lastRecordSession;
            BaseRecorderService.requestRestart(true);
        }
    }

    /**
     * Mode 1 stops the blink and leaves the pause button visible; any other value schedules the
     * first toggle after pollDelay.
     */
    public final void setBlinkState(int mode) {
        if (mode == 1) {
            blinkHandler.removeCallbacks(blinkRunnable);
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            blinkHandler.postDelayed(blinkRunnable, pollDelay);
        }
    }

    /**
     * Only on Android 11 and later, and only while neither the warned flag nor the skip preference
     * is set. A non-default folder that cannot be read or written, despite storage permission,
     * triggers a warning offering Settings, shown at most once because the warned flag is then
     * stored.
     */
    public final void checkRecordFolder() {
        String folderRec = RecorderPreference.getRecordLocation(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (RecorderPreference.isWarningFolder(this) || RecorderPreference.isFolderCheckSkipped(this))
                return;
            if (!folderRec.equals(RecorderPreference.getDefaultRecordLocation(this))) {
                if (PermissionUtil.hasStoragePermission(this)) {
                    File file = new File(folderRec);
                    if (!file.canRead() || !file.canWrite()) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.title_warning)
                                .setMessage(R.string.warn_record_folder_permission)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(MainActivity.this, SettingActivity.class));
                                    }
                                }).setNegativeButton(R.string.cancel, null).show();
                        RecorderPreference.setWarningFolder(this, true);
                    }
                }
            }
        }
    }

    private void runFolderCheck() {
        checkRecordFolder();
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(RecorderApp.helper.applyLocale(newBase));
    }

    /**
     * Clears bannerLoaded and builds a banner whose listener marks it visible and loaded after a
     * load and destroys it after a click; both run on the main thread.
     */
    public final void loadBannerAd(String placementName) {
        bannerLoaded = false;
        bannerLayout = AdUtils.createStandardBanner(this, placementName, new BannerListener() {
            @Override
            public void onBannerAdClicked() {
                // The click may arrive off the main thread, so the destroy is posted through
                // mainHandler then.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    destroyBanner();
                } else {
                    mainHandler.post(this::runBannerDestroy);
                }
            }

            private void runBannerDestroy() {
                destroyBanner();
            }

            @Override
            public void onBannerAdScreenDismissed() {
            }

            @Override
            public void onBannerAdLoaded() {
                // Posted because view changes need the main thread; showBanner skips if the banner
                // was destroyed in the meantime.
                mainHandler.post(this::showBanner);
            }

            private void showBanner() {
                if (bannerLayout != null) {
                    bannerLayout.setVisibility(View.VISIBLE);
                    bannerLoaded = true;
                }
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError error) {
            }

            @Override
            public void onBannerAdScreenPresented() {
            }

            @Override
            public void onBannerAdLeftApplication() {
            }
        });
        AdUtils.setBannerLayout(bannerLayout);
    }

    /**
     * Registers one global interstitial listener and starts loading. Opening stores the show time
     * through AdUtils, and closing or failing to show runs pendingAction on the main thread, so a
     * deferred navigation still happens when the ad cannot show.
     */
    public final void loadInterstitialAd() {
        InterstitialListener listener = new InterstitialListener() {
            @Override
            public void onInterstitialAdClicked() {
            }

            @Override
            public void onInterstitialAdReady() {
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError error) {
            }

            @Override
            public void onInterstitialAdOpened() {
                mainHandler.post(this::recordInterstitialShown);
            }

            private void recordInterstitialShown() {
                AdUtils.saveOplShowTime(MainActivity.this, System.currentTimeMillis());
            }

            @Override
            public void onInterstitialAdClosed() {
                mainHandler.post(this::runPendingAction);
            }

            private void runPendingAction() {
                // While the activity is going away the action is neither run nor cleared.
                if (isFinishingOrDestroyed()) return;
                if (pendingAction != null) {
                    pendingAction.run();
                    pendingAction = null;
                }
            }

            @Override
            public void onInterstitialAdShowSucceeded() {
            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError error) {
                mainHandler.post(this::runPendingActionOnFail);
            }

            private void runPendingActionOnFail() {
                if (isFinishingOrDestroyed()) return;
                if (pendingAction != null) {
                    pendingAction.run();
                    pendingAction = null;
                }
            }
        };
        IronSource.setInterstitialListener(listener);
        IronSource.loadInterstitial();
    }

    /**
     * True only after the load callback made the banner visible and while the SDK has not
     * destroyed it.
     */
    public final boolean isBannerReady() {
        return bannerLoaded && bannerLayout != null && !bannerLayout.isDestroyed();
    }

    /**
     * A view can have only one parent, so a banner still attached elsewhere is detached by
     * removing every child of its old parent. Any exception is swallowed, leaving the dialog
     * without the ad.
     */
    public final void attachAdView(ViewGroup container, View banner) {
        try {
            if (banner != null && AdUtils.canShowBanner(this)) {
                if (banner.getParent() != null) {
                    ((ViewGroup) banner.getParent()).removeAllViews();
                }
                container.setVisibility(View.VISIBLE);
                container.removeAllViews();
                container.addView(banner);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the last three path parts: /storage/emulated/0/Rec/a.mp3 becomes 0/Rec/a.mp3. Without
     * enough parents, the null parent throws and the catch returns the path unchanged.
     */
    public final String shortenPath(String path) {
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            String parentName = parent.getParentFile().getName();
            path = parentName + File.separator + parent.getName() + File.separator + file.getName();
        } catch (Exception e) {

        }
        return path;
    }

    /**
     * Recording layout: play and recent-file actions off, pause and reset shown, blink stopped so
     * the pause button stays visible. The file name comes from the WAV service when it records,
     * otherwise from BaseRecorderService.
     */
    public final void showRecordingLayout() {
        addBookmarkText.setVisibility(View.VISIBLE);
        playCurrentButton.setEnabled(false);
        playCurrentButton.setAlpha(0.5f);
        setPlayRecentVisible(false);
        pauseButton.setEnabled(true);
        pauseLayout.setEnabled(true);
        pauseLayout.setAlpha(1f);
        pauseLayout.setVisibility(View.VISIBLE);
        resetButton.setVisibility(View.VISIBLE);
        setBlinkState(1);
        recordStartButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconStopRecordMain));
        fileRecordingInfo.setVisibility(View.VISIBLE);
        currentFilePath = RecordServiceWAV.isRecording ? RecordServiceWAV.fileName : BaseRecorderService.currentFilePath();
        updateCurrentFileText(currentFilePath);
    }

    /**
     * Idle layout with playback of the last file enabled; unlike resetRecordingUi, it leaves the
     * file info and bookmarks on screen.
     */
    public final void showStartLayout() {
        playCurrentButton.setEnabled(true);
        playCurrentButton.setAlpha(1f);
        setPlayRecentVisible(true);
        pauseLayout.setEnabled(false);
        pauseLayout.setAlpha(0.5f);
        pauseLayout.setVisibility(View.GONE);
        resetButton.setVisibility(View.GONE);
        setBlinkState(1);
        recordStartButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconStartRecordMain));
    }

    public final boolean isLoadingShowing() {
        return loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE;
    }

    public final void setLoadingVisible(boolean visible) {
        if (loadingLayout != null) {
            if (visible) {
                loadingLayout.setVisibility(View.VISIBLE);
            } else {
                loadingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Record type 0 is labelled MP3 and any other value WAV; type 1 at 44100 shows "WAV |
     * 44100Hz".
     */
    public final void updateConfigInfo() {
        String format = RecorderPreference.getRecordType(this) == 0 ? "MP3" : "WAV";
        int sampleRate = RecorderPreference.getSampleRate(this);
        configInfoText.setText(format + " | " + sampleRate + "Hz");
    }

    public final void setPlayRecentVisible(boolean visible) {
        if (visible) {
            deleteRecentView.setVisibility(View.VISIBLE);
            playRecentView.setVisibility(View.VISIBLE);
        } else {
            deleteRecentView.setVisibility(View.GONE);
            playRecentView.setVisibility(View.GONE);
        }
    }

    public final void updateRecordInfo(int timeElapse, long fileSize) {
        if (elapsedTimeText != null)
            elapsedTimeText.setText(AppUtils.formatDuration(timeElapse));
        if (fileSizeText != null)
            fileSizeText.setText(formatFileSize(fileSize));
    }

    /**
     * Clears the hidden flag so onResume shows the line again; mode 1 shows SD-card free space,
     * any other value internal.
     */
    public void updateRemainingSpace(int mode) {
        StorageUtil.setRemainHidden(false);
        if (!remainingText.isShown()) {
            remainingText.setVisibility(View.VISIBLE);
        }
        if (mode == 1)
            remainingText.setText(storageInfoLabel + " " + StorageUtil.getExtSDCardFreeSpace());
        else
            remainingText.setText(storageInfoLabel + " " + StorageUtil.getInternalFreeSpace());
    }

    public void hideRemainingInfo() {
        StorageUtil.setRemainHidden(true);
        remainingText.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns if the recorded file is missing. While finishing, it only stores the path on
     * NameUtil.currentFile in the database. Otherwise it stores the path and shows the fly-to-list
     * animation and a saved toast, or, with ask-for-name on, opens the rename dialog, which stores
     * the path on dismiss.
     */
    public final void openFileAfterRecord() {
        if (!new File(currentFilePath).exists())
            return;
        if (isFinishingOrDestroyed()) {
            if (NameUtil.currentFile != null) {
                NameUtil.currentFile.setPath(currentFilePath);
                VoiceDatabase.getInstance(appContext).update(NameUtil.currentFile);
            }
            return;
        }
        if (!RecorderPreference.isAskNewName(appContext)) {
            if (NameUtil.currentFile != null) {
                NameUtil.currentFile.setPath(currentFilePath);
                VoiceDatabase.getInstance(appContext).update(NameUtil.currentFile);
            }
            animateToFileList(animationImage);
            String message = getString(R.string.file) + " " + getFileName(currentFilePath) + " " + getString(R.string.file_was_saved);
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        } else {
            showRenameDialog(currentFilePath);
        }
    }

    /**
     * new File(null) throws NullPointerException, so a null path is caught and returned as null.
     */
    public final String getFileName(String path) {
        try {
            File file = new File(path);
            return file.getName();
        } catch (Exception e) {

        }
        return path;
    }

    /**
     * Plays only when hasCurrentFile passes; otherwise the recording area is cleared and a no-file
     * toast shown. Exceptions from starting the player are ignored.
     */
    public View.OnClickListener playClickListener = v -> {
        if (!hasCurrentFile()) {
            clearRecordingUi();
            Toast.makeText(appContext, R.string.l_no_file, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            PlayerActivity.startPreview(appContext, NameUtil.currentFile);
        } catch (Exception ignored) {
        }
    };
    public View.OnClickListener infoClickListener = v -> {
        Intent intent = new Intent(appContext, InfoActivity.class);
        startActivity(intent);
    };

    /**
     * Requires a current item with a nonempty path, that path equal to currentFilePath, and the
     * file existing on disk.
     */
    public final boolean hasCurrentFile() {
        if (NameUtil.currentFile == null || NameUtil.currentFile.getPath() == null || NameUtil.currentFile.getPath().isEmpty()) {
            return false;
        }
        if (!NameUtil.currentFile.getPath().equals(currentFilePath))
            return false;
        File file = new File(NameUtil.currentFile.getPath());
        return file.exists();
    }

    /**
     * Like resetRecordingUi, but leaves the record button icon and the pause and reset controls as
     * they are.
     */
    public final void clearRecordingUi() {
        visualizer.clear();
        visualizer.invalidate();
        clearBookmarks();
        addBookmarkText.setVisibility(View.INVISIBLE);
        elapsedTimeText.setText("00:00");
        fileSizeText.setText("0 Kb");
        playCurrentButton.setEnabled(false);
        playCurrentButton.setAlpha(0.5f);
        setPlayRecentVisible(false);
        fileRecordingInfo.setVisibility(View.INVISIBLE);
    }

    public final void resetRecordingUi() {
        visualizer.clear();
        visualizer.invalidate();
        clearBookmarks();
        addBookmarkText.setVisibility(View.INVISIBLE);
        elapsedTimeText.setText("00:00");
        fileSizeText.setText("0 Kb");
        recordStartButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconStartRecordMain));
        playCurrentButton.setEnabled(false);
        playCurrentButton.setAlpha(0.5f);
        setPlayRecentVisible(false);
        pauseButton.setEnabled(false);
        pauseLayout.setEnabled(false);
        pauseLayout.setAlpha(0.5f);
        pauseLayout.setVisibility(View.GONE);
        resetButton.setVisibility(View.GONE);
        fileRecordingInfo.setVisibility(View.INVISIBLE);
    }

    public final void resetToStart() {
        showStartLayout();
        addBookmarkText.setVisibility(View.INVISIBLE);
    }

    /**
     * Needs a current item with a file. The note says whether deletion goes to trash or is
     * permanent, the latter in the red colour resource; OK hands the item to
     * MainDeleteClickListener.
     */
    public final void showDeleteDialog() {
        FileItem item = NameUtil.currentFile;
        if (item != null && item.getFile() != null) {
            Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_delete_a_file);
            TextView nameFile = dialog.findViewById(R.id.name_file);
            nameFile.setText(item.getFile().getName());
            TextView deleteNote = dialog.findViewById(R.id.tv_note);
            if (RecorderPreference.isTrashFunctionEnabled(this)) {
                deleteNote.setText(R.string.delete_note_trash_on);
            } else {
                deleteNote.setText(R.string.delete_note_trash_off);
                deleteNote.setTextColor(ResourceUtils.getColor(this, R.color.red));
            }
            dialog.findViewById(R.id.btn_ok).setOnClickListener(new MainDeleteClickListener(this, dialog, item));
            dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * The translation is the screen-coordinate difference: an icon at (100, 800) and a tab at (40,
     * 120) move by (-60, -680).
     */
    public final void animateToFileList(ImageView icon) {
        int[] loc1 = new int[2];
        final int[] loc2 = new int[2];
        icon.getLocationOnScreen(loc1);
        fileListIcon.getLocationOnScreen(loc2);
        animateIcon(icon, loc2[0] - loc1[0], loc2[1] - loc1[1]);
    }

    /**
     * The icon is made visible and slides for 1000 ms; fillAfter false drops it back at the start,
     * and AnimationEndListener gets the icon when the animation ends.
     */
    public final void animateIcon(ImageView icon, int deltaX, int deltaY) {
        icon.setVisibility(View.VISIBLE);
        Animation animation = new TranslateAnimation(0, deltaX, 0, deltaY);
        animation.setDuration(1000);
        animation.setFillAfter(false);
        animation.setAnimationListener(new AnimationEndListener(this, icon));
        icon.startAnimation(animation);
    }

    /**
     * Re-posts itself every 100 ms until AdManager reports the exit ad closed, then finishes.
     */
    public Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            if (AdManager.isExitAdClosed()) {
                finish();
            } else {
                delayHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Every way of closing runs the dismiss listener, which stores currentFilePath on the current
     * item, refreshes the label and rescans the file. currentFilePath changes only on a successful
     * rename, so cancel or failure store the old path.
     */
    public final void showRenameDialog(String path) {
        Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                animateToFileList(animationImage);
                if (NameUtil.currentFile != null) {
                    NameUtil.currentFile.setPath(currentFilePath);
                    VoiceDatabase.getInstance(appContext).update(NameUtil.currentFile);
                }
                updateCurrentFileText(currentFilePath);
                FileNameUtils.scanMedia(MainActivity.this, currentFilePath);
            }
        });
        dialog.setContentView(R.layout.dialog_rename_file_main);
        TextView okayButton = dialog.findViewById(R.id.btn_ok);
        final TextView cancelButton = dialog.findViewById(R.id.btn_cancel);
        final EditText nameInput = dialog.findViewById(R.id.edt_file_name);
        if (nameInput != null) nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Splits at the last '/' and '.' so only the base name is edited: /x/Rec/a.mp3 gives dir
        // /x/Rec, extension .mp3, and the field shows "a".
        final String dir = path.substring(0, path.lastIndexOf("/"));
        final String fileName = path.substring(path.lastIndexOf("/") + 1);
        final String extension = fileName.substring(fileName.lastIndexOf("."));
        String oldName = fileName.substring(0, fileName.lastIndexOf("."));
        nameInput.setText(oldName);
        nameInput.setSelection(oldName.length());
        // Shown only while asking is on; each tap flips the stored ask-for-name preference,
        // showing the check icon when asking is turned off.
        final TextView dontAskCheckbox = dialog.findViewById(R.id.check_box_ask);
        if (!RecorderPreference.isAskNewName(this)) {
            dontAskCheckbox.setVisibility(View.GONE);
        }
        dontAskCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean unchecked = RecorderPreference.isAskNewName(appContext);

                if (unchecked) {
                    dontAskCheckbox.setCompoundDrawablesRelativeWithIntrinsicBounds(AppUtils.getAttrResId(MainActivity.this, R.attr.IconCheck), 0, 0, 0);
                } else {
                    dontAskCheckbox.setCompoundDrawablesRelativeWithIntrinsicBounds(AppUtils.getAttrResId(MainActivity.this, R.attr.IconUnCheckDialog), 0, 0, 0);
                }
                RecorderPreference.setAskNewName(appContext, !unchecked);
            }
        });
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                String newName = nameInput.getText().toString();
                newName = FileNameUtils.sanitize(newName);
                // An invalid name after sanitising keeps the dialog open with a toast.
                if (FileNameUtils.isInvalidName(newName)) {
                    Toast.makeText(appContext, getResources().getString(R.string.can_not_rename), Toast.LENGTH_SHORT).show();
                } else {
                    newName = newName + extension;
                    // An unchanged name only rescans and closes. A name taken by an existing file
                    // keeps the dialog open. Otherwise the rename result picks the toast, and the
                    // dialog closes either way.
                    if (newName.equals(fileName)) {
                        FileNameUtils.scanMedia(appContext, path);
                        Toast.makeText(appContext, getString(R.string.file) + " " + getFileName(fileName) + " " + getString(R.string.file_was_saved), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    } else {
                        // The leading '/' makes both the new File and renameFile see dir + "/" +
                        // name.
                        newName = "/" + newName;
                        File newFile = new File(dir + newName);
                        if (newFile.exists()) {
                            Toast.makeText(appContext, R.string.title_warning_file_exist, Toast.LENGTH_SHORT).show();
                        } else {
                            if (AppUtils.renameFile(dir, fileName, newName)) {
                                String newPath = dir + newName;
                                FileNameUtils.scanMedia(appContext, newPath);
                                currentFilePath = newPath;
                                Toast.makeText(MainActivity.this, getString(R.string.file) + " " + getFileName(newPath) + " " + getString(R.string.file_was_saved), Toast.LENGTH_SHORT).show();
                            } else
                                Toast.makeText(appContext, R.string.cannot_rename, Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    }
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileNameUtils.scanMedia(appContext, path);
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        // The keyboard is forced open so the name field takes typing at once; OK and Cancel hide
        // it again.
        dialog.show();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * The context is used only to resolve the two strings.
     */
    public final void showRecordTimeoutDialog(Context context, int titleId, int messageId, boolean cancelable) {
        createAlertDialog(context.getString(titleId), context.getString(messageId), null).setCancelable(cancelable);
    }

    /**
     * OK-only alert that outside touches don't close; the optional listener fires on any
     * dismissal, including OK and back.
     */
    public final AlertDialog createAlertDialog(String title, String message, DialogInterface.OnDismissListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(android.R.string.ok), null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        if (listener != null)
            dialog.setOnDismissListener(listener);
        dialog.show();
        return dialog;
    }

    /**
     * The phone-storage button resets the record location to the default before closing; Close
     * only closes.
     */
    public final Dialog createStorageCheckDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_check_sdcard);
        dialog.findViewById(R.id.btn_phone_storage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecorderPreference.setRecordLocation(appContext, RecorderPreference.getDefaultRecordLocation(appContext));
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Moves the loaded banner into the dialog and removes it again on dismiss. The checkbox writes
     * exitKey at once, so ticking it then cancelling still suppresses later dialogs. Themes 0 and
     * 1 get their own button colour; others keep the default.
     */
    public final void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_exit_app_3, null);
        final ViewGroup container = dialogView.findViewById(R.id.ll_ads_container_exit);

        if (isBannerReady()) {
            attachAdView(container, bannerLayout);
        }
        final CheckBox dontShowCheckbox = dialogView.findViewById(R.id.cb_never_show_again);
        dontShowCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences(prefName, MODE_PRIVATE).edit();
                editor.putBoolean(exitKey, isChecked);
                editor.apply();
            }
        });
        builder.setView(dialogView);
        Spanned yesText = Html.fromHtml("<font color='#07bcff'>" + getString(R.string.btn_yes) + "</font>");
        Spanned noText = Html.fromHtml("<font color='#07bcff'>" + getString(R.string.btn_no) + "</font>");
        switch (RecorderPreference.getThemeColor(this)) {
            case 0:
                yesText = Html.fromHtml("<font color='#ff1844'>" + getString(R.string.btn_yes) + "</font>");
                noText = Html.fromHtml("<font color='#ff1844'>" + getString(R.string.btn_no) + "</font>");
                break;
            case 1:
                yesText = Html.fromHtml("<font color='#057BFF'>" + getString(R.string.btn_yes) + "</font>");
                noText = Html.fromHtml("<font color='#057BFF'>" + getString(R.string.btn_no) + "</font>");
                break;
        }
        builder.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitConfirmed = true;
                MainActivity.this.finish();
            }
        });
        builder.setNegativeButton(noText, null);
        builder.setOnDismissListener((d) -> container.removeAllViews());
        exitDialog = builder.create();
        exitDialog.setCanceledOnTouchOutside(false);
        exitDialog.show();
    }

    /**
     * Steps by the first chip's width plus margin, e.g. a 120 px chip with 15 px margin scrolls
     * 135 px.
     */
    public View.OnClickListener scrollLeftListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int scrollAmount = bookmarkContainer.getChildAt(0).getWidth() + bookmarkMargin;
            bookmarkScroll.scrollTo(bookmarkScroll.getScrollX() - scrollAmount, bookmarkScroll.getScrollY());
        }
    };

    public View.OnClickListener scrollRightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int scrollAmount = bookmarkContainer.getChildAt(0).getWidth() + bookmarkMargin;
            bookmarkScroll.scrollTo(bookmarkScroll.getScrollX() + scrollAmount, bookmarkScroll.getScrollY());
        }
    };

    /**
     * Adds the current whole-second position only while recording, not paused, and not already
     * present. It then rewrites the item's bookmark string as each second followed by a comma: [5,
     * 12] gives "5,12,".
     */
    public View.OnClickListener addBookmarkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int timestamp = (int) BaseRecorderService.currentDurationSeconds();
            if (BaseRecorderService.isCurrentlyRecording() && NameUtil.bookmarks != null
                    && !NameUtil.bookmarks.contains(timestamp) && !BaseRecorderService.isPausedNow()) {
                NameUtil.bookmarks.add(timestamp);
                String bookmarksStr = "";
                for (int ts : NameUtil.bookmarks) {
                    bookmarksStr = bookmarksStr + ts + ",";
                }
                NameUtil.currentFile.setBookmark(bookmarksStr);
                refreshBookmarks();
            }
        }
    };

    private void onResetClick(View v) {
        confirmResetRecording();
    }

    private void onSettingsClick(View v) {
        startActivity(new Intent(this, SettingActivity.class));
    }

    private void onPlayRecentClick(View v) {
        playClickListener.onClick(v);
    }

    private void onDeleteRecentClick(View v) {
        showDeleteDialog();
    }

    /**
     * Also hides the arrows, which refreshBookmarks shows again only when chips overflow.
     */
    public final void clearBookmarks() {
        swipeLeftIcon.setVisibility(View.INVISIBLE);
        swipeRightIcon.setVisibility(View.INVISIBLE);
        if (NameUtil.bookmarks != null) NameUtil.bookmarks.clear();
        bookmarkContainer.removeAllViews();
    }

    /**
     * Falls back to 15 px margin and 30 px text if a dimension lookup throws.
     */
    public final void loadDimensions() {
        bookmarkMargin = 15;
        bookmarkTextSize = 30;
        try {
            bookmarkMargin = this.getResources().getDimensionPixelSize(R.dimen._5sdp);
            bookmarkTextSize = this.getResources().getDimensionPixelSize(R.dimen.home_item_bookmark_text_size);
        } catch (Exception e) {

        }
    }

    /**
     * Rebuilds one chip per bookmark, formatted as a duration and sharing one LayoutParams; text
     * is white in theme 0, black otherwise. After layout it scrolls to the newest chip. If the
     * arrows are hidden, it posts once more to compare widths and shows them when the chips
     * overflow.
     */
    public final void refreshBookmarks() {
        if (NameUtil.bookmarks == null) {
            return;
        }
        bookmarkContainer.removeAllViews();
        LinearLayout.LayoutParams bookmarkParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bookmarkParams.setMargins(bookmarkMargin, 0, 0, 0);
        int drawableId = AppUtils.getAttrResId(this, R.attr.BgColorBookmark);
        for (int i = 0; i < NameUtil.bookmarks.size(); i++) {
            TextView bookmark = new TextView(this);
            bookmark.setText(AppUtils.formatDuration(NameUtil.bookmarks.get(i)));
            bookmark.setLayoutParams(bookmarkParams);
            if (RecorderPreference.getThemeColor(this) == 0) {
                bookmark.setTextColor(getResources().getColor(R.color.white));
            } else {
                bookmark.setTextColor(getResources().getColor(R.color.black));
            }
            bookmark.setBackgroundResource(drawableId);
            bookmark.setTextSize(TypedValue.COMPLEX_UNIT_PX, bookmarkTextSize);
            bookmarkContainer.addView(bookmark);
        }
        bookmarkScroll.post(new Runnable() {

            @Override
            public void run() {
                bookmarkScroll.fullScroll(View.FOCUS_RIGHT);
                if (swipeLeftIcon.getVisibility() != View.VISIBLE) {
                    bookmarkScroll.post(this::checkOverflow);
                }
            }

            private void checkOverflow() {
                if (bookmarkScroll.getWidth() < bookmarkContainer.getWidth()) {
                    swipeLeftIcon.setVisibility(View.VISIBLE);
                    swipeRightIcon.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public final void confirmResetRecording() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_confirm_reset_recording)
                .setTitle(R.string.title_warning)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.ok, this::onResetConfirmed)
                .setNegativeButton(R.string.cancel, null);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Fires 10 s after a start request. It does nothing if cancelled, if the overlay is already
     * hidden or if the activity is going; otherwise it hides the overlay and shows a
     * non-cancelable timeout dialog.
     */
    public class StartTimeoutTask implements Runnable {
        public boolean cancelled = false;

        @Override
        public void run() {
            if (cancelled) return;
            if (!isLoadingShowing() || isFinishingOrDestroyed())
                return;
            setLoadingVisible(false);
            showRecordTimeoutDialog(MainActivity.this, R.string.title_warning, R.string.error_start_timeout, false);
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Same checks as StartTimeoutTask, and also returns the buttons to the start layout, since
     * handleRecordError, which would have done so, has not run.
     */
    public class StopTimeoutTask implements Runnable {
        public boolean cancelled = false;

        @Override
        public void run() {
            if (cancelled) return;
            if (!isLoadingShowing() || isFinishingOrDestroyed())
                return;
            setLoadingVisible(false);
            resetToStart();
            showRecordTimeoutDialog(MainActivity.this, R.string.title_warning, R.string.dialog_timeout_stop_content, false);
        }

        public void cancel() {
            cancelled = true;
        }
    }

}
