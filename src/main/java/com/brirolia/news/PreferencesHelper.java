package com.brirolia.news;

import android.content.SharedPreferences;

public class PreferencesHelper {
    /**
     * Writes the editor's changes in the background.
     */
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
