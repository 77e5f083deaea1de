/*
 * Lists publications with favorite toggles, a favorites-only filter and two sort orders, and opens
 * a tapped publication in the RSS viewer or through publicationOpener. The full list is loaded
 * once into cacheItems, or restored from saved state, and refreshList copies it into items,
 * filtered when favorites-only is on. The adapter wraps that same items list, so refreshes and
 * sorts change it in place and then only need notifyDataSetChanged. Sort mode, favorites and use
 * counts are saved through preferences and PublicationStore. A cookie notice shows on each start
 * until accepted, and ads are attached only if cookies were already accepted at creation.
 */
package com.brirolia.news;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lapema.premsacat.R;

import lib.core.ads.AdView;

import app.analytics.Analytics;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class MainListView extends BaseActivity {
    private AdView adManager;
    private PublicationAdapter adapter;
    /**
     * Full unfiltered list, loaded once and carried across recreation through the saved-state
     * bundle.
     */
    private ArrayList<Publication> cacheItems;
    /**
     * Filtered and sorted copy of cacheItems; the adapter is built on this same instance, so it is
     * cleared and refilled rather than replaced.
     */
    private List<Publication> items;
    private ListView listView;
    private boolean favoritesOnly;
    /**
     * One listener shared by every row's checkbox: the row position is recovered from the checkbox
     * view, and INVALID_POSITION, returned when the view is not in the list, is ignored.
     */
    private final OnCheckedChangeListener favoriteCheckedListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int pos = listView.getPositionForView(buttonView);
            if (pos != ListView.INVALID_POSITION) {
                Publication p = adapter.getItem(pos);
                p.setFavorite(isChecked);
                PublicationStore.setFavorite(MainListView.this, p.getId(), isChecked);
            }
        }
    };
    /**
     * 0 sorts by use count with ties kept in name order; 1 sorts by name only. Saved under the key
     * "sort".
     */
    private int sortMode = 0;

    /**
     * Get the user preference sort
     *
     * @param name
     * @return
     */
    private int getIntPreference(String name) {
        // Reads this activity's private preferences, so 0 (sort by use) is the result when nothing
        // has been saved.
        return getPreferences(MODE_PRIVATE).getInt(name, 0);
    }

    private void showCookiesDialog() {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        // The dialog cannot be cancelled with back; the detail button opens the cookie page and
        // closes the dialog without accepting, so the notice returns on the next start.
        if (!p.getBoolean("cookiesAccepted", false)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.cookies_title)
                    .setMessage(R.string.cookies_msg)
                    .setNeutralButton(R.string.cookies_seeDetail, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent i = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(getString(R.string.cookies_url)));
                            startActivity(i);
                        }
                    })
                    .setPositiveButton(R.string.btnContinue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Accepting leads straight into the policy dialog; ads stay off until
                            // the next onCreate, the only place that flag is checked for ads.
                            p.edit().putBoolean("cookiesAccepted", true).apply();
                            showPolicyDialog();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Save in the user's preferences the selected sort
     *
     * @param name
     * @param value
     */
    private void saveIntPreference(String name, int value) {
        // Written to the same private preferences that getIntPreference reads.
        SharedPreferences.Editor e = getPreferences(MODE_PRIVATE).edit();
        e.putInt(name, value);
        PreferencesHelper.apply(e);
    }

    /**
     * Update the list in memory cache and display
     */
    private void refreshList() {
        // The full list is loaded at most once per instance, and a restored bundle can already
        // have supplied it.
        if (cacheItems == null) {
            cacheItems = PublicationLoader.load(this);
        }
        if (items == null) {
            this.items = new ArrayList<Publication>();
        } else {
            this.items.clear();
        }
        // The filter reads each Publication's in-memory favorite flag, which the row checkboxes
        // update directly.
        if (favoritesOnly) {
            for (Publication p : cacheItems) {
                if (p.isFavorite()) {
                    items.add(p);
                }
            }
        } else {
            items.addAll(cacheItems);
        }
        // Name sort runs first, and Collections.sort is stable, so the use-count sort keeps equal
        // counts in name order; counts A=2, B=5, C=2 give B, A, C.
        sortByName();
        if (sortMode == 0) {
            sortByUse();
        }
    }

    private void showPolicyDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.googleNewsPolicy_title)
                .setMessage(R.string.googleNewsPolicy_text)
                .setNeutralButton(R.string.googleNewsPolicy_seeDetail,
                        (dialog, whichButton) -> {
                            Intent i = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://newsapp.example/CAT"));
                            startActivity(i);
                        })
                .setPositiveButton(R.string.btnContinue, (dialog, whichButton) -> {
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Sort the list according to the name locale
     */
    private void sortByName() {
        // Secondary strength ignores case but keeps accents significant, so "news" and "News"
        // compare equal and fall through to the subtitle.
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.SECONDARY);
        Collections.sort(items, new Comparator<Publication>() {
            @Override
            public int compare(Publication object1, Publication object2) {
                int i = collator.compare(object1.getTitle(), object2.getTitle());
                if (i != 0) {
                    return i;
                }
                // Null subtitles compare as empty strings, so under the same title a publication
                // without a subtitle sorts before one with a subtitle.
                return collator.compare(Objects.toString(object1.getSubtitle(), ""),
                        Objects.toString(object2.getSubtitle(), ""));
            }
        });
    }

    /**
     * Sort the list according to the frequency of use
     */
    private void sortByUse() {
        Collections.sort(items, new Comparator<Publication>() {
            @Override
            public int compare(Publication object1, Publication object2) {
                int i1 = object1.getUseCount();
                int i2 = object2.getUseCount();
                // Descending by use count: a larger count returns -1 and comes first. Comparing
                // the values instead of subtracting them cannot overflow.
                return i2 < i1 ? -1 : (i2 == i1 ? 0 : 1);
            }
        });
    }

    /**
     * Event onClickAbout
     *
     * @param view
     */
    public void onClickAbout(View view) {
        final CharSequence[] items = new CharSequence[]{getString(R.string.btnCookies),
                getString(R.string.btnAppInfo)};
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.aboutTitle));
        // Index 0 opens the cookie information page and index 1 the app information page; no other
        // index starts anything.
        builder.setItems(items, (dialog, item) -> {
            Intent i = null;
            switch (item) {
                case 0:
                    i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.cookies_url)));
                    break;
                case 1:
                    i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://newsapp.example/CAT"));
                    break;
            }
            if (i != null) startActivity(i);

        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Event onClickSort
     *
     * @param view
     */
    public void onClickSort(View view) {
        ImageView image = (ImageView) view;
        int text;
        // Toggles the mode; the toast names the mode just chosen, while the icon shows the other
        // one, matching the icon choice in onCreate.
        if (sortMode == 0) {
            sortMode = 1;
            image.setImageResource(R.drawable.ic_menu_sort_by_size);
            text = R.string.sortAlfabetically;
        } else {
            sortMode = 0;
            image.setImageResource(R.drawable.ic_menu_sort_alphabetically);
            text = R.string.sortUse;
        }
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        saveIntPreference("sort", sortMode);
        // Re-sorts the current items in place, without reloading or refiltering, and the adapter
        // just redraws.
        sortByName();
        if (sortMode == 0) {
            sortByUse();
        }
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        if (savedInstanceState != null) {
            // A restored full list skips the loader, because refreshList only loads when
            // cacheItems is still null.
            cacheItems = savedInstanceState.getParcelableArrayList("cacheitems");
        }
        favoritesOnly = PublicationStore.isFavoritesOnly(this);
        final CheckBox favorites = findViewById(R.id.btn_head_favorites);
        favorites.setChecked(favoritesOnly);
        favorites.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the filter on with no favorites is refused. Unchecking the box calls
                // this listener again with false, which saves the setting and shows the full list.
                if (isChecked && !PublicationStore.hasFavorites(MainListView
                        .this.cacheItems)) {
                    Toast.makeText(MainListView.this, MainListView.this
                            .getString(R.string.nofavorites), Toast.LENGTH_SHORT)
                            .show();
                    favorites.setChecked(false);
                } else {
                    favoritesOnly = isChecked;
                    PublicationStore.setFavoritesOnly(MainListView.this, isChecked);
                    refreshList();
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // The sort mode has to be read before refreshList, which applies it.
        this.sortMode = getIntPreference("sort");
        ImageView btn_sort = findViewById(R.id.btn_sort);
        btn_sort.setImageResource(sortMode == 0 ? R.drawable.ic_menu_sort_alphabetically : R.drawable.ic_menu_sort_by_size);
        refreshList();
        // The adapter holds items itself, so refreshList and the sort methods change what it shows
        // by changing that list.
        adapter = new PublicationAdapter(items);
        listView = findViewById(R.id.list_items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                PublicationAdapter adapter = (PublicationAdapter) parent.getAdapter();
                Publication p = adapter.getItem(pos);
                // Each tap increments and saves the use count, and in use mode the list reorders
                // at once, so the tapped row can move.
                p.setUseCount(p.getUseCount() + 1);
                PublicationStore.saveUseCount(MainListView.this, p);
                if (sortMode == 0) {
                    sortByUse();
                }
                adapter.notifyDataSetChanged();
                Analytics.get(MainListView.this).trackPageView("Papper/" + p.getId());

                // A publication with an RSS URL opens in the RSS viewer, passed as a parcelable
                // extra; one without goes to publicationOpener.
                if (p.getRssUrl() == null) {
                    publicationOpener.openPublication(MainListView.this, p);
                } else {
                    Intent i = new Intent(MainListView.this, RSSViewerActivity.class);
                    i.putExtra(Publication.class.getName(), p);
                    launch(i);
                }
            }
        });
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        // Ads are attached only if cookies had already been accepted when this activity was
        // created.
        if (p.getBoolean("cookiesAccepted", false)) {
            adManager = AdView.AdViewProvider.create();
            adManager.attach(this, findViewById(R.id.main));
        }
        // Reports the default display's width and height in pixels to analytics.
        Analytics.get(this)
                .setResolution(getWindowManager()
                        .getDefaultDisplay()
                        .getWidth(), getWindowManager()
                        .getDefaultDisplay()
                        .getHeight());

        Analytics.get(this).trackPageView("MainList");
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // adManager is null when cookies were not accepted at creation, hence the null checks in
        // each lifecycle hook.
        if (adManager != null) {
            adManager.destroy();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        if (adManager != null) {
            adManager.pause();
        }
        super.onPause();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        if (adManager != null) {
            adManager.resume();
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the full list is saved; the filtered items are rebuilt from it by refreshList in
        // onCreate.
        outState.putParcelableArrayList("cacheitems", cacheItems);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, but the dialog only appears until cookies have been accepted.
        showCookiesDialog();
    }

    /**
     * Caches a row's child views in its tag, so recycled rows skip the lookups.
     */
    private static class ItemViewHolder {
        public CheckBox favoriteCheckBox;
        public TextView titleView;
        public TextView subtitleView;
    }

    private class PublicationAdapter extends ArrayAdapter<Publication> {
        PublicationAdapter(List<Publication> publications) {
            super(MainListView.this, R.layout.listitem_publication, publications);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ItemViewHolder holder = null;
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.listitem_publication, parent, false);
                holder = new ItemViewHolder();
                holder.favoriteCheckBox = view.findViewById(R.id.btn_item_favorite);
                holder.favoriteCheckBox.setOnCheckedChangeListener(favoriteCheckedListener);
                holder.titleView = view.findViewById(android.R.id.text1);
                holder.subtitleView = view.findViewById(android.R.id.text2);
                view.setTag(holder);
            } else {
                holder = (ItemViewHolder) view.getTag();
            }
            Publication p = getItem(position);
            holder.titleView.setText(p.getTitle());
            holder.subtitleView.setText(p.getSubtitle());
            // Rows without a subtitle hide the second line completely instead of leaving an empty
            // gap.
            holder.subtitleView.setVisibility(p.getSubtitle() == null ? View.GONE : View.VISIBLE);
            // The listener is detached while the checkbox takes the item's state, so binding a
            // recycled row does not fire a change and save it against the newly bound item.
            holder.favoriteCheckBox.setOnCheckedChangeListener(null);
            holder.favoriteCheckBox.setChecked(p.isFavorite());
            holder.favoriteCheckBox.setOnCheckedChangeListener(favoriteCheckedListener);
            return view;
        }
    }
}
