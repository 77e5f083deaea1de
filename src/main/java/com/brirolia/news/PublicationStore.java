/*
 * Reads and writes per-publication favorite flags and use counts, and the favorites-only filter,
 * in one private SharedPreferences file. Keys are "favorite." or "use." followed by the
 * publication id. Every write goes through PreferencesHelper.apply.
 */
package com.brirolia.news;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * The user's favorites, use counts and favorites-only filter, kept in SharedPreferences.
 */
public class PublicationStore {
    private static final String PREFS = "publications";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isFavorite(Context context, String id) {
        // An id that was never stored reads as false, for example a publication newly added to the
        // list.
        return prefs(context).getBoolean("favorite." + id, false);
    }

    public static void setFavorite(Context context, String id, boolean on) {
        PreferencesHelper.apply(prefs(context).edit().putBoolean("favorite." + id, on));
    }

    public static int getUseCount(Context context, String id) {
        return prefs(context).getInt("use." + id, 0);
    }

    /**
     * Saves the count the Publication already holds. Raising it is left to the caller.
     */
    public static void saveUseCount(Context context, Publication publication) {
        PreferencesHelper.apply(prefs(context).edit()
                .putInt("use." + publication.getId(), publication.getUseCount()));
    }

    public static boolean isFavoritesOnly(Context context) {
        return prefs(context).getBoolean("favoritesOnly", false);
    }

    public static void setFavoritesOnly(Context context, boolean on) {
        PreferencesHelper.apply(prefs(context).edit().putBoolean("favoritesOnly", on));
    }

    /**
     * Checks only the in-memory flags of the given list, not the stored ones. An empty list gives
     * false.
     */
    public static boolean hasFavorites(List<Publication> list) {
        for (Publication p : list) {
            if (p.isFavorite())
                return true;
        }
        return false;
    }
}
