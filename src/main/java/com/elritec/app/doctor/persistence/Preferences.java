/*
 * Static helpers read and write the signed-in user's id, token, message sync time and two
 * open-state flags in a SharedPreferences instance the caller supplies. Each setter commits
 * synchronously and only logs the outcome, so callers never learn whether a save failed. The
 * getters return defaults when a key is absent: 0 for the user id, null for the token and sync
 * time, false for is_open and true for is_first_open.
 */
package com.elritec.app.doctor.persistence;

import android.content.SharedPreferences;
import android.util.Log;

public class Preferences {
    private final static String PREFERENCE_USER_ID = "uid";
    private final static String PREFERENCE_TOKEN = "token";
    private final static String PREFERENCE_MSG_SYNC_AT = "sync_at";
    private final static String PREFERENCE_IS_OPEN = "is_open";
    private final static String PREFERENCE_IS_FIRST_OPEN = "is_first_open";
    private static final String tag = Preferences.class.getSimpleName();

    public static int getUserId(SharedPreferences preferences) {
        return preferences.getInt(PREFERENCE_USER_ID, 0);
    }

    public static void setUserId(SharedPreferences preferences, int uid) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREFERENCE_USER_ID, uid);
        // commit writes before returning and reports success as a boolean, which here only goes to
        // the log.
        if (!editor.commit()) {
            Log.d(tag, "User id save failure");
        } else {
            Log.d(tag, "User id save success");
        }
    }

    public static String getToken(SharedPreferences preferences) {
        return preferences.getString(PREFERENCE_TOKEN, null);
    }

    public static void setToken(SharedPreferences preferences, String token) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFERENCE_TOKEN, token);
        if (!editor.commit()) {
            Log.d(tag, "Token save failure");
        } else {
            Log.d(tag, "Token save success");
        }
    }

    public static String getMsgSyncAt(SharedPreferences preferences) {
        return preferences.getString(PREFERENCE_MSG_SYNC_AT, null);
    }

    public static void setMsgSyncAt(SharedPreferences preferences, String syncAt) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFERENCE_MSG_SYNC_AT, syncAt);
        if (editor.commit()) {
            Log.d(tag, "syncAt store success");
        } else {
            Log.d(tag, "syncAt store failure");
        }
    }

    public static boolean getIsOpen(SharedPreferences preferences) {
        return preferences.getBoolean(PREFERENCE_IS_OPEN, false);
    }

    public static void setIsOpen(SharedPreferences preferences, boolean isOpen) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCE_IS_OPEN, isOpen);
        if (editor.commit()) {
            Log.d(tag, "open success");
        } else {
            Log.d(tag, "open failure");
        }
    }

    public static boolean getFirst(SharedPreferences preferences) {
        // Defaults to true, so preferences on which setFirst has never been called report a first
        // open.
        return preferences.getBoolean(PREFERENCE_IS_FIRST_OPEN, true);
    }

    public static void setFirst(SharedPreferences preferences, boolean isFirstOpen) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCE_IS_FIRST_OPEN, isFirstOpen);
        if(!editor.commit()){
            Log.d(tag,"open state set failure");
        }
    }

    /**
     * Removes every key in the given preferences, not only the five named here, after which each
     * getter returns its default; the commit result is ignored.
     */
    public static void clear(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear().commit();
    }

}
