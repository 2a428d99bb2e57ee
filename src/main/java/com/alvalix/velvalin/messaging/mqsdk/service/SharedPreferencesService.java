/*
 * Wraps the app's default SharedPreferences with typed setters and getters; each getter returns
 * the given default when the key is absent. A list is flattened into an int count plus one string
 * entry per index, so putArray and getArray must be called with the same key.
 */
package com.alvalix.velvalin.messaging.mqsdk.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class SharedPreferencesService extends BaseService {

    private SharedPreferences preferences;

    public SharedPreferencesService(Context context) {
        super(context);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void putString(String key, String value) {
        // commit writes synchronously on the calling thread, and its success flag is discarded
        // here.
        preferences.edit().putString(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public boolean putArray(List<String> array, String key)
    {
        // The count and all elements go into one editor and are committed together, so a reader
        // never sees a new size with old entries.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key + "_size", array.size());
        for (int i=0; i<array.size(); i++) {
            editor.putString(key + "_" + i, array.get(i));
        }

        return editor.commit();
    }

    public String getString(String key, String value) {
        return preferences.getString(key, value);
    }

    public boolean getBoolean(String key, boolean value) {
        return preferences.getBoolean(key, value);
    }

    public int getInt(String key, int value) {
        return preferences.getInt(key, value);
    }

    public List<String> getArray(String key)
    {
        // A missing size reads as 0 and gives an empty list, and a missing element is added as
        // null.
        int size = preferences.getInt(key + "_size", 0);

        List<String> array = new ArrayList<String>();
        for(int i=0;i<size;i++) {
            array.add(preferences.getString(key + "_" + i, null));
        }

        return array;
    }
}
