/*
 * Wraps the default SharedPreferences of the given context with one put and one get for each type.
 * Each put opens its own editor and commits it, which blocks the caller until the write is done.
 * Each get returns the given default when the key is absent.
 */
package org.velvaLin.smartphone.common.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed access to the app's default shared preferences. Writes are committed synchronously, so a
 * value can be read back as soon as the put returns.
 */
public class PreferenceService extends BaseService {

    /**
     * Backed by the app's default preferences file, so every instance reads and writes the same
     * values.
     */
    private SharedPreferences mPreferences;

    public PreferenceService(Context context) {
        super(context);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void putString(String key, String value) {
        // commit writes synchronously on the calling thread, unlike apply.
        mPreferences.edit().putString(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    public void putInt(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    public void putLong(String key, long value) {
        mPreferences.edit().putLong(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        // Reading a key with a type other than the one it was written with throws
        // ClassCastException.
        return mPreferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }
}
