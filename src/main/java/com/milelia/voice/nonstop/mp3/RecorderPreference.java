/*
 * Static helpers read and write app settings and one-time flags in one private SharedPreferences
 * file named "main_preference". Each call opens that file by name and saves writes with apply(),
 * which updates memory at once and writes to disk in the background. Several getters build their
 * defaults from other state: the sample rate from the stored maximum supported rate, the record
 * location from a storage folder chosen by API level, the record type from Lame.supportLame, and
 * gain values from AppInitializer. Mode, quality and sample rate are stored as strings and parsed
 * on read, so any writer of those keys must keep them numeric.
 */
package com.milelia.voice.nonstop.mp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceActivity;

import com.android.misoundrecorder.Lame;
import com.milelia.voice.nonstop.R;

import java.io.File;

import unnamed.AppInitializer;
import unnamed.AppUtils;
import unnamed.AdConfig;

/**
 * PreferenceActivity is deprecated on current Android, so the class suppresses deprecation
 * warnings.
 */
@SuppressWarnings("deprecation")
public class RecorderPreference extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Stores the current wall-clock time in milliseconds; isAdsCooldownOver measures the cooldown
	 * from this timestamp.
	 */
	public static void recordAdsClickedTime(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("key_ads_clicked_time", System.currentTimeMillis());
		editor.apply();
	}

	/**
	 * With no click stored, clickedTime is 0, so the difference is the whole epoch time and the
	 * result is true. After a click it stays false until strictly more than the threshold has
	 * passed.
	 */
	public static boolean isAdsCooldownOver(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		long clickedTime = prefs.getLong("key_ads_clicked_time", 0);

		long threshold;
		if (AdConfig.debug) {
			// In debug builds the cooldown is 60,000 ms, one minute.
			threshold = 60_000;
		} else {
			// 2 * 60 * 60 * 1000 = 7,200,000 ms, which is two hours; the product fits in an int
			// before it widens to long.
			threshold = 2 * 60 * 60 * 1000;
		}
		// If the device clock is set back before the stored click, the difference is negative and
		// the result stays false until the clock passes the click time plus the threshold.
		return (System.currentTimeMillis() - clickedTime) > threshold;
	}

	/**
	 * Saves whether the notification permission has already been asked for; isPostNotiRequested
	 * reads it back.
	 */
	public static void setPostNotiRequested(Context c, boolean b) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("key_already_req_post_noti", b);
		editor.apply();
	}

	/**
	 * Returns false until setPostNotiRequested stores a value.
	 */
	public static boolean isPostNotiRequested(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getBoolean("key_already_req_post_noti", false);
	}

	/**
	 * Saves whether the policy screen has been shown; isPolicyShown reads it back with a default
	 * of false.
	 */
	public static void setPolicyShown(Context c, boolean b) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("key_already_show_policy", b);
		editor.apply();
	}

	public static boolean isPolicyShown(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getBoolean("key_already_show_policy", false);
	}

	/**
	 * This method can only set the flag to true; nothing in this class clears it.
	 */
	public static void setSampleRateChecked(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The key gets the "pref_key_" prefix, unlike the ad and policy flags above; renaming it
		// would lose the stored flag.
		editor.putBoolean("pref_key_already_check_support_sample_rate", true);
		editor.apply();
	}

	public static boolean isSampleRateChecked(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getBoolean("pref_key_already_check_support_sample_rate", false);
	}

	/**
	 * Always 1f and ignores the context; getSpeedPlayMedia uses it as the default before any speed
	 * is saved.
	 */
	public static float getDefaultSpeed(Context c) {
		return 1f;
	}

	public static float getSpeedPlayMedia(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		// Returns the saved float speed, or 1f from getDefaultSpeed when none is stored.
		return prefs.getFloat("pref_key_speed_play_media", getDefaultSpeed(c));
	}

	public static void setSpeedPlayMedia(Context c, float speed) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("pref_key_speed_play_media", speed);
		editor.apply();
	}

	/**
	 * Reads the repeat-one flag, which defaults to false.
	 */
	public static boolean isRepeatOne(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getBoolean("pref_key_repeat_one", false);
	}

	/**
	 * Repeat-all is a separate boolean key, so repeat-one and repeat-all can both be true at once.
	 */
	public static boolean isRepeatAll(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getBoolean("pref_key_repeat_all", false);
	}

	public static void setRepeatAll(Context c, boolean b) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_key_repeat_all", b);
		editor.apply();
	}

	/**
	 * Defaults to false until setAutoNext stores a value.
	 */
	public static boolean isAutoNext(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getBoolean("pref_key_auto_next", false);
	}

	public static void setAutoNext(Context c, boolean b) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_key_auto_next", b);
		editor.apply();
	}

	/**
	 * Always returns false, whatever the context.
	 */
	public static boolean isUnsupported(Context c) {
		return false;
	}

	/**
	 * Only id 1 is stored as 1; any other id, such as 0, 2 or -1, is stored as 0.
	 */
	public static void setRecordType(Context c, int id) {
		if (id == 1) {
			SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("pref_key_record_type", 1);
			editor.apply();
		} else {
			SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("pref_key_record_type", 0);
			editor.apply();
		}
	}

	/**
	 * The stored value wins whenever it exists. Only the default depends on Lame.supportLame: 0
	 * when supported, 1 otherwise. A 0 saved earlier is therefore still returned on a device where
	 * Lame is unsupported.
	 */
	public static int getRecordType(Context c) {
		if (Lame.supportLame) {
			SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
			return prefs.getInt("pref_key_record_type", 0);
		} else {
			SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
			return prefs.getInt("pref_key_record_type", 1);
		}
	}

	/**
	 * Defaults to 2 until setCountSplit stores a count.
	 */
	public static int getCountSplit(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getInt("pref_count_split", 2);
	}

	public static void setCountSplit(Context c, int count) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_count_split", count);
		editor.apply();
	}

	/**
	 * Defaults to 1 until setCountPrefixFile stores a count.
	 */
	public static int getCountPrefixFile(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getInt("pref_key_count_prefix_file", 1);
	}

	public static void setCountPrefixFile(Context c, int countFile) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_key_count_prefix_file", countFile);
		editor.apply();
	}

	/**
	 * The parameter is named countFile but is stored as the list-view ad value under its own key.
	 */
	public static void setShowAdsListview(Context c, int countFile) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_key_show_ads_listview", countFile);
		editor.apply();
	}

	/**
	 * Defaults to 0 when nothing has been stored.
	 */
	public static int getShowAdsListview(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getInt("pref_key_show_ads_listview", 0);
	}

	/**
	 * Appends the R.string.file_path folder unless the last path segment already equals it. With a
	 * folder name X, "/storage/Music" is stored as "/storage/Music/X", while "/storage/Music/X" is
	 * stored unchanged. A trailing slash gives an empty last segment, so "/storage/Music/" becomes
	 * "/storage/Music//X". A null loc throws at substring.
	 */
	public static void setRecordLocation(Context c, String loc) {
		String file_path = c.getResources().getString(R.string.file_path);
		// lastIndexOf returns -1 when loc has no slash, so the whole string is compared against
		// the folder name.
		String last_path = loc.substring(loc.lastIndexOf("/") + 1);
		if (!last_path.equals(file_path)) {
			loc = loc + "/" + file_path;
		}
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Uses the same "location_recoder" key that getRecordLocation reads, spelling included.
		editor.putString("location_recoder", loc);
		editor.apply();
	}

	public static int getMode(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		// The mode is stored as a string, "16" when absent, and parsed here. A non-numeric stored
		// value throws NumberFormatException.
		return Integer.parseInt(prefs.getString("pref_key_mode", "16"));
	}

	/**
	 * Always 5, whatever the context.
	 */
	public static int getDefaultThreshold(Context c) {
		return 5;
	}

	/**
	 * The app default from AppInitializer is computed on every call, even when a stored gain
	 * exists, and is returned only when the key is absent.
	 */
	public static int getDbgain(Context c) {
		int vol = AppInitializer.getDefaultDbgain(c);
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getInt("pref_key_dbgain", vol);
	}

	public static void setDbgain(Context c, int gain) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_key_dbgain", gain);
		editor.apply();
	}

	/**
	 * The manual gain kept while auto mode stores gain 0.
	 */
	public static int getManualDbgain(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		// Falls back to the same AppInitializer default as getDbgain, so both agree until one of
		// them is written.
		return prefs.getInt("pref_key_manual_dbgain", AppInitializer.getDefaultDbgain(c));
	}

	public static void setManualDbgain(Context c, int gain) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_key_manual_dbgain", gain);
		editor.apply();
	}

	/**
	 * The default is true only when AppInitializer's default gain is above zero; a stored boolean
	 * overrides it.
	 */
	public static boolean isHandlerDbgain(Context c) {
		boolean tick = AppInitializer.getDefaultDbgain(c) > 0;
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getBoolean("pref_key_is_handler_dbgain", tick);
	}

	public static void setHandlerDbgain(Context c, boolean isHandler) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_key_is_handler_dbgain", isHandler);
		editor.apply();
	}

	/**
	 * Defaults to false until setWarningFolder stores a value.
	 */
	public static boolean isWarningFolder(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getBoolean("warning_folder", false);
	}

	public static void setWarningFolder(Context c, boolean b) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("warning_folder", b);
		editor.apply();
	}

	/**
	 * Defaults to 1, which matches the first of the three old-path slots.
	 */
	public static int getTurnPathOld(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getInt("int_turn_path_old", 1);
	}

	public static void setTurnPathOld(Context c, int turn) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("int_turn_path_old", turn);
		editor.apply();
	}

	/**
	 * Saves the turn first, then writes the path into slot 1, 2 or 3. A turn outside 1..3 is still
	 * saved as the current turn, but the path goes under a key that none of getOldPath1..3 read.
	 * The two writes are separate apply() calls.
	 */
	public static void setOldPath(Context c, String path, int turn) {
		setTurnPathOld(c, turn);
		String turn_path = "";
		if (turn == 1) {
			turn_path = "path_recorder_old_1";
		} else if (turn == 2) {
			turn_path = "path_recorder_old_2";
		} else if (turn == 3) {
			turn_path = "path_recorder_old_3";
		}
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(turn_path, path);
		editor.apply();
	}

	/**
	 * Returns an empty string when slot 1 has never been written; getOldPath2 and getOldPath3
	 * behave the same way.
	 */
	public static String getOldPath1(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getString("path_recorder_old_1", "");
	}

	public static String getOldPath2(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getString("path_recorder_old_2", "");
	}

	public static String getOldPath3(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getString("path_recorder_old_3", "");
	}

	/**
	 * Builds the default folder by joining R.string.file_path onto a storage root and returning
	 * the absolute path. Nothing here creates the folder.
	 */
	public static String getDefaultRecordLocation(Context c) {
		String file_path = c.getResources().getString(R.string.file_path);
		File root;
		// Below API 30 (Build.VERSION_CODES.R) the root is the external storage root; from API 30
		// on it is the public Music directory.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			root = Environment.getExternalStorageDirectory();
		} else {
			root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		}
		return new File(root, file_path).getAbsolutePath();
	}

	/**
	 * Checks the current location, either the stored one or the computed default, through
	 * AppUtils.isWritablePath.
	 */
	public static boolean isRecordLocationWritable(Context c) {
		return AppUtils.isWritablePath(c, getRecordLocation(c));
	}

	public static int getQualityBitrate(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		// Quality is stored as a string, "2" by default, and parsed; a non-numeric value throws
		// NumberFormatException.
		String quality = prefs.getString("pref_key_quality", "2");
		int q = Integer.parseInt(quality);
		// 128 also covers every parsed level other than 0, 2, 5, 7 and 9; for example, level 3
		// returns 128.
		int res = 128;
		// Maps quality levels to values: 0 gives 160, 2 gives 128, 5 gives 64, 7 gives 32 and 9
		// gives 16.
		switch (q) {
			case 0:
				res = 160;
				break;
			case 2:
				res = 128;
				break;
			case 5:
				res = 64;
				break;
			case 7:
				res = 32;
				break;
			case 9:
				res = 16;
				break;
		}
		return res;
	}

	/**
	 * Defaults to false; the key is spelled "alway_on" and must match setKeepScreenAlwaysOn.
	 */
	public static boolean isKeepScreenAlwaysOn(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getBoolean("pref_keep_screen_alway_on", false);
	}

	public static void setKeepScreenAlwaysOn(Context c, boolean t) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_keep_screen_alway_on", t);
		editor.apply();
	}

	/**
	 * Stores the keep-notification flag; no getter for this key exists in this class.
	 */
	public static void setKeepNotification(Context c, boolean t) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_keep_notification", t);
		editor.apply();
	}

	/**
	 * When no rate is stored, the default is the stored maximum supported rate, 44100 unless set
	 * otherwise. It is turned into a string so that getString and parseInt handle both cases
	 * alike.
	 */
	public static int getSampleRate(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return Integer.parseInt(prefs.getString("pref_key_sample_rate", getMaxSupportSampleRate(c) + ""));
	}

	/**
	 * Stores the rate as a string to match the parsing in getSampleRate; 22050 is saved as
	 * "22050".
	 */
	public static void setSampleRate(Context c, int sampleRate) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_key_sample_rate", sampleRate + "");
		editor.apply();
	}

	/**
	 * Only 11025, 16000, 22050 and 44100 get a label; any other rate, such as 8000 or 48000,
	 * returns an empty string.
	 */
	public static String getSampleRateLabel(Context c) {
		getMode(c);
		int rate = getSampleRate(c);
		String label = "";
		if (rate == 11025) {
			label = "11 kHz";
		} else if (rate == 16000) {
			label = "16 kHz";
		} else if (rate == 22050) {
			label = "22 kHz";
		} else if (rate == 44100) {
			// 44100 is labelled "44 kHz" and 22050 "22 kHz", with the fraction dropped.
			label = "44 kHz";
		}
		return label;
	}

	/**
	 * Defaults to 20 until setFileTrashSize stores a size.
	 */
	public static int getFileTrashSize(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getInt("pref_size_file_trash", 20);
	}

	public static void setFileTrashSize(Context c, int size) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_size_file_trash", size);
		editor.apply();
	}

	/**
	 * The trash function is enabled by default; only an explicit false turns it off.
	 */
	public static boolean isTrashFunctionEnabled(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getBoolean("pref_toggle_trash_function", true);
	}

	public static void setTrashFunctionEnabled(Context c, boolean t) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_toggle_trash_function", t);
		editor.apply();
	}

	/**
	 * Sets its value lazily. The first call finds no time stored, saves the current time and
	 * returns it. Later calls return that same stored time. Because apply() updates memory at
	 * once, a second call in the same process sees the new value even before the disk write ends.
	 */
	public static long getFirstOpenTime(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		long firstOpenTime = prefs.getLong("key_first_time_open_app", 0);
		// The check is <= 0, so a stored zero or negative time is also replaced with the current
		// time.
		if (firstOpenTime  <= 0) {
			firstOpenTime = System.currentTimeMillis();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("key_first_time_open_app", firstOpenTime);
			editor.apply();
			return firstOpenTime;
		} else {
			return firstOpenTime;
		}
	}

	/**
	 * Defaults to false, which means not ascending, until setSortAscending stores a value.
	 */
	public static boolean isSortAscending(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getBoolean("sort_ascending", false);
	}

	public static void setSortAscending(Context c, boolean t) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("sort_ascending", t);
		editor.apply();
	}

	/**
	 * The add-to-playlist sort direction is kept apart from the main list's sort_ascending flag.
	 */
	public static boolean isSortAscendingAdd2Playlist(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getBoolean("sort_ascending_add2playlist", false);
	}

	public static void setSortAscendingAdd2Playlist(Context c, boolean t) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("sort_ascending_add2playlist", t);
		editor.apply();
	}

	/**
	 * Defaults to sort type 1 until setSortTypeAdd2Playlist stores a value.
	 */
	public static int getSortTypeAdd2Playlist(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getInt("pref_sort_type_add2playlist", 1);
	}

	public static void setSortTypeAdd2Playlist(Context c, int sortType) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_sort_type_add2playlist", sortType);
		editor.apply();
	}

	/**
	 * Defaults to theme value 2 until setThemeColor stores a value.
	 */
	public static int getThemeColor(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getInt("pref_theme_color", 2);
	}

	public static void setThemeColor(Context c, int type) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_theme_color", type);
		editor.apply();
	}

	/**
	 * Whether the prefix is used is stored on its own; the prefix text sits under
	 * pref_key_prefix_file, read by getPrefixFile.
	 */
	public static boolean isPrefixFile(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getBoolean("pref_key_is_prefix_file", false);
	}

	public static void setPrefixFile(Context c, boolean t) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_key_is_prefix_file", t);
		editor.apply();
	}

	/**
	 * Defaults to true, so the user is asked for a new name until this is turned off.
	 */
	public static boolean isAskNewName(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getBoolean("pref_key_ask_new_name", true);
	}

	public static void setAskNewName(Context c, boolean t) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_key_ask_new_name", t);
		editor.apply();
	}

	/**
	 * Returns "voice_recorder" until setPrefixFileName stores another prefix.
	 */
	public static String getPrefixFile(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getString("pref_key_prefix_file", "voice_recorder");
	}

	public static void setPrefixFileName(Context c, String name) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pref_key_prefix_file", name);
		editor.apply();
	}

	/**
	 * Defaults to 1 until setSoftType stores a value.
	 */
	public static int getSoftType(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getInt("pref_soft_type", 1);
	}

	public static void setSoftType(Context c, int type) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_soft_type", type);
		editor.apply();
	}

	/**
	 * The default location is computed on every call, even when a stored location exists, and used
	 * only when "location_recoder" is absent.
	 */
	public static String getRecordLocation(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getString("location_recoder", getDefaultRecordLocation(c));
	}

	/**
	 * 44100 is the default here, and getSampleRate also uses it as its own default.
	 */
	public static int  getMaxSupportSampleRate(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getInt("pref_key_max_support_sample_rate", 44100);
	}

	public static void setMaxSupportSampleRate(Context c, int max) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_key_max_support_sample_rate", max);
		editor.apply();
	}

	/**
	 * Each rate has its own key, made by appending the number; for 16000 the key is
	 * "pref_key_support_sample_rate16000". Rates never checked count as supported because the
	 * default is true.
	 */
	public static boolean isSampleRateSupported(Context c, int sampleRate) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getBoolean("pref_key_support_sample_rate" + sampleRate, true);
	}

	public static void setSampleRateSupported(Context c, int sampleRate, boolean t) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_key_support_sample_rate" + sampleRate, t);
		editor.apply();
	}

	/**
	 * Counts the app exits; MainActivity stops counting at 3.
	 */
	public static int getExitCount(Context c) {
		// Returns 0 before any count has been stored.
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getInt("pref_key_exit_count", 0);
	}

	public static void setExitCount(Context c, int count) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_key_exit_count", count);
		editor.apply();
	}

	/**
	 * Defaults to false, so the folder check is not skipped unless the key has been set.
	 */
	public static boolean isFolderCheckSkipped(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		return prefs.getBoolean("pref_key_skip_folder_check", false);
	}

	/**
	 * Whether playback was started from a playlist.
	 */
	public static void setPlayingPlaylist(Context c, boolean t) {
		// Defaults to false on read, since the key is absent until this first writes it.
		SharedPreferences prefs = c.getSharedPreferences("main_preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_key_playing_playlist", t);
		editor.apply();
	}

	/**
	 * Completes the OnSharedPreferenceChangeListener interface; the callback is empty, so a
	 * preference change causes no reaction in this class.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

	}

}
