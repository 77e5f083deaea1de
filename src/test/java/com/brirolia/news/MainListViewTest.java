/*
 * Robolectric tests for the main publication list: each test builds a laid-out MainListView and
 * drives it through clicks and dialogs. Assertions read the list adapter, toasts, dialogs, the
 * started intents, stored preferences and the log lines that the stub Tracker writes under the tag
 * "Analytics". Several tests start the activity a second time to check that a choice made in the
 * first one was saved and is read back at start.
 */
package com.brirolia.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lapema.premsacat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainListViewTest {
    /**
     * Robolectric gives each test a fresh application, so the default shared preferences read
     * through this context start empty.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the activity through its full start-up and then gives the list an exact 480 by 1600
     * size, so it creates row views that getChildAt can return.
     */
    private static MainListView start() {
        MainListView activity = Robolectric.buildActivity(MainListView.class).setup().get();
        ListView list = activity.findViewById(R.id.list_items);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return activity;
    }

    private static ListView list(MainListView activity) {
        return activity.findViewById(R.id.list_items);
    }

    /**
     * Reads titles from the adapter rather than the row views, so the result shows the adapter's
     * order whether or not rows are laid out.
     */
    private static List<String> titles(MainListView activity) {
        ListView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((Publication) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    /**
     * Finds the row by its title in the adapter's current order. indexOf gives -1 for an unknown
     * title, and getChildAt then gives null.
     */
    private static void clickRow(MainListView activity, String title) {
        ListView list = list(activity);
        int pos = titles(activity).indexOf(title);
        list.performItemClick(list.getChildAt(pos), pos, pos);
    }

    /**
     * Runs the tasks queued on the main looper, so the work posted by dialog button clicks is done
     * before the test asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With no stored state, the shipped list is sorted by name and the cookie dialog is shown.
     * Accepting it stores "cookiesAccepted" and brings up the news policy dialog.
     */
    @Test
    public void startShowsShippedListAsksForCookiesThenShowsAd() {
        MainListView activity = start();
        assertEquals(List.of("El Diari", "El Matí", "Esports Avui", "La Revista", "La Vila"), titles(activity));
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.main)).getChildCount());
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("page MainList")));

        AlertDialog cookies = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(cookies.isShowing());
        cookies.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cookiesAccepted", false));
        assertEquals(context.getString(R.string.googleNewsPolicy_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // A second start after acceptance gives the main layout one more child than the first
        // start did.
        MainListView next = start();
        assertEquals(3, ((LinearLayout) next.findViewById(R.id.main)).getChildCount());
    }

    @Test
    public void cookiesDetailsOpensPageWithoutAccepting() {
        MainListView activity = start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(context.getString(R.string.cookies_url), view.getDataString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cookiesAccepted", false));
    }

    @Test
    public void favouriteIsSavedAndReadBack() {
        MainListView activity = start();
        // Row 1 is "El Matí" in the default name order. The new activity started on the next line
        // shows that the favourite flag was stored, not only kept in memory.
        list(activity).getChildAt(1).findViewById(R.id.btn_item_favorite).performClick();
        Publication mati = (Publication) list(start()).getAdapter().getItem(1);
        assertEquals("El Matí", mati.getTitle());
        assertTrue(mati.isFavorite());
    }

    /**
     * With no favourites, clicking the filter leaves it unchecked, shows a toast and keeps all
     * five rows. With one favourite, the filter shows just that row, and the checked state is
     * restored on the next start.
     */
    @Test
    public void favouritesFilterIsRefusedWithoutFavouritesAndSavedWithThem() {
        MainListView activity = start();
        CheckBox filter = activity.findViewById(R.id.btn_head_favorites);
        filter.performClick();
        assertFalse(filter.isChecked());
        assertEquals(context.getString(R.string.nofavorites), ShadowToast.getTextOfLatestToast());
        assertEquals(5, titles(activity).size());

        // The favourite is written straight to the store, and a new activity is started so that
        // the list is read again.
        PublicationStore.setFavorite(context, "lavila", true);
        activity = start();
        ((CheckBox) activity.findViewById(R.id.btn_head_favorites)).performClick();
        assertEquals(List.of("La Vila"), titles(activity));

        activity = start();
        assertTrue(((CheckBox) activity.findViewById(R.id.btn_head_favorites)).isChecked());
        assertEquals(List.of("La Vila"), titles(activity));
    }

    @Test
    public void sortTogglesBetweenUseAndNameAndIsSaved() {
        // Stores use counts of 5, 2 and 2, so the use order gives La Revista (5), then the two
        // with 2 uses by name (El Matí before La Vila), then the unused ones by name.
        for (String[] use : new String[][]{{"revista", "5"}, {"lavila", "2"}, {"elmati", "2"}}) {
            // Only the id is needed to store a use count, so every other constructor argument is
            // null or false.
            Publication p = new Publication(use[0], null, null, null, null, null, null, false, false, null);
            p.setUseCount(Integer.parseInt(use[1]));
            PublicationStore.saveUseCount(context, p);
        }
        MainListView activity = start();
        assertEquals(List.of("La Revista", "El Matí", "La Vila", "El Diari", "Esports Avui"), titles(activity));

        ImageView sort = activity.findViewById(R.id.btn_sort);
        sort.performClick();
        assertEquals(context.getString(R.string.sortAlfabetically), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_menu_sort_by_size, shadowOf(sort.getDrawable()).getCreatedFromResId());
        // Switching to name order stores 1 under "sort" in the activity's preferences, and a new
        // start uses that order.
        assertEquals(1, activity.getPreferences(0).getInt("sort", 0));
        assertEquals(List.of("El Diari", "El Matí", "Esports Avui", "La Revista", "La Vila"), titles(start()));

        sort.performClick();
        assertEquals(context.getString(R.string.sortUse), ShadowToast.getTextOfLatestToast());
        assertEquals("La Revista", titles(start()).get(0));

        // Java joins null into a string as "null", so the two saved entries get different ids but
        // share the title "La Vila". One has a subtitle and one has none.
        ArrayList<Publication> saved = new ArrayList<>();
        for (String subtitle : new String[]{"Edició", null})
            saved.add(new Publication("vila" + subtitle, "La Vila", subtitle, null, null, null, null, false, false, null));
        Bundle state = new Bundle();
        state.putParcelableArrayList("cacheitems", saved);
        // Passing the bundle as saved state makes the activity list the "cacheitems" entries. The
        // entry without a subtitle comes first.
        activity = Robolectric.buildActivity(MainListView.class).setup(state).get();
        assertEquals(null, ((Publication) list(activity).getAdapter().getItem(0)).getSubtitle());
    }

    @Test
    public void rowClickCountsUseAndOpensSiteOrFeed() {
        MainListView activity = start();
        clickRow(activity, "El Matí");
        assertEquals(List.of("El Matí", "El Diari", "Esports Avui", "La Revista", "La Vila"), titles(activity));
        assertEquals(1, PublicationStore.getUseCount(context, "elmati"));
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("page Papper/elmati")));
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), site.getComponent().getClassName());
        assertEquals("https://www.elmati.example/", site.getStringExtra(BrowserActivity.class.getName() + ".url"));

        // "El Diari", unlike "El Matí", opens the feed viewer, which receives the Publication as a
        // parcel under its class name.
        clickRow(activity, "El Diari");
        Intent feed = shadowOf(activity).getNextStartedActivity();
        assertEquals(RSSViewerActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals("eldiari", feed.<Publication>getParcelableExtra(Publication.class.getName()).getId());
    }

    @Test
    public void aboutOffersCookiesAndAppInfoPages() {
        MainListView activity = start();
        activity.onClickAbout(null);
        ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        about.clickOnItem(0);
        assertEquals(context.getString(R.string.cookies_url), shadowOf(activity).getNextStartedActivity().getDataString());
        about.clickOnItem(1);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, info.getAction());
        assertEquals("https://newsapp.example/CAT", info.getDataString());
    }
}
