/*
 * Reads and writes the app's settings in one private preferences file named "settings", through a
 * single shared instance. It fetches that file from the application context on each call, so
 * callers need no context of their own.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

import app.generator.EditorApp;

/**
 * The app's settings.
 */
public final class PrefsHelper {
    private static final PrefsHelper INSTANCE = new PrefsHelper();

    private PrefsHelper() {
    }

    public static PrefsHelper getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        // The application context serves, so no activity is held.
        return EditorApp.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background; reads in the same process see the new value at
        // once.
        prefs().edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
