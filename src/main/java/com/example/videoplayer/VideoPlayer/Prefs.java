/*
 * Process-wide wrapper over one private SharedPreferences file, plus the key names that player
 * settings are stored under. getInstance builds the single instance on its first call and keeps
 * the preferences in a static field, so a Context passed on later calls is ignored. Reads return
 * the given default when a key is absent. Each write opens an editor, stores one value and applies
 * it.
 */
package com.example.videoplayer.VideoPlayer;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    private static Prefs instance;
    /**
     * Set by the constructor; package code reading it directly sees null until getInstance has run
     * once.
     */
    static SharedPreferences preferences;
    public static String eqValueKey = "EQ_Value_video";
    public static String effectOnKey = "effect_on_video";
    public static String bassLevelKey = "bassLevel_video";
    public static String virtualizerLevelKey = "virtualizerLevel_video";
    public static String reverbValueKey = "reverb_value_video";
    public static String volPanKey = "vol_pan_video";
    public static String volLevelKey = "vol_lev_video";
    public static String effectNameKey = "Effect_Name";
    public static String orderByKey = "order_by";
    public static String lastPlayedTrackKey = "last_played_track";
    public static String lastPlayedVideoNameKey = "last_played_video_name";
    static String brightnessKey = "brightness";
    public static String alwaysStartTrackKey = "ALWASE_START_TRACK_";
    public static String lpTrackKey = "LP_TRACK_";
    public static String lastPlayedVideoFolderKey = "last_played_video_folder_name";
    public static String isPlayKey = "IS_PLAY_";
    public static String volumeSuffix = "_volume";
    public static String progressVolumeSuffix = "_progress_volume";
    /**
     * Same string as lastPlayedVideoNameKey, so both name one entry; videoFolderPrefKey likewise
     * matches lastPlayedVideoFolderKey.
     */
    private static String videoNamePrefKey = "last_played_video_name";
    private static String videoFolderPrefKey = "last_played_video_folder_name";
    private static String preferenceFileName = "X_player_preference";

    private Prefs(Context context, String fileName, int mode) {
        preferences = context.getSharedPreferences(fileName, mode);
    }

    public static Prefs getInstance(Context context) {
        if (instance == null) {
            instance = new Prefs(context, preferenceFileName, Context.MODE_PRIVATE);
        }
        return instance;
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    /**
     * Returns a boxed Float, unlike the other getters.
     */
    Float getFloat(String key, float defValue) {
        return preferences.getFloat(key, defValue);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    /**
     * apply() updates memory at once and writes to disk in the background, so no failure reaches
     * the caller; every put method returns 0.
     */
    int putFloat(String key, float value) {
        SharedPreferences.Editor e = preferences.edit();
        e.putFloat(key, value);
        e.apply();
        return 0;
    }

    public int putInt(String key, int value) {
        SharedPreferences.Editor e = preferences.edit();
        e.putInt(key, value);
        e.apply();
        return 0;
    }

    public int putLong(String key, long value) {
        SharedPreferences.Editor e = preferences.edit();
        e.putLong(key, value);
        e.apply();
        return 0;
    }

    public int putString(String key, String value) {
        SharedPreferences.Editor e = preferences.edit();
        e.putString(key, value);
        e.apply();
        return 0;
    }

    public int putBoolean(String key, boolean value) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean(key, value);
        e.apply();
        return 0;
    }
}
