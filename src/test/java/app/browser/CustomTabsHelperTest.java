/*
 * Checks which Intent CustomTabsHelper starts. A Custom Tab is expected in the offering browser
 * package when a Custom Tabs service is registered, and BrowserActivity when the tab Intent cannot
 * start. The @Before method registers the service and its intent filter with the shadow package
 * manager, but makes binding to it fail. The service is therefore discoverable in both tests, yet
 * never connected.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.customtabs.CustomTabsIntent;

import com.brirolia.news.BrowserActivity;
import com.brirolia.news.MainListView;
import com.brirolia.news.Publication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsHelperTest {
    /**
     * A publication with only id, title and url set. No feed, cookie or desktop user agent is
     * involved here.
     */
    private final Publication mati = new Publication("elmati", "El Matí", null,
            "https://www.elmati.example/", null, null, null, false, false, null);

    @Before
    public void chromeOffersCustomTabs() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName service = new ComponentName("com.android.chrome", "com.android.chrome.CustomTabsService");
        pm.addServiceIfNotPresent(service);
        // Custom Tabs clients query this action to find a browser that supports tabs.
        pm.addIntentFilterForService(service, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        // the service itself is not there to bind to
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
    }

    @Test
    public void opensCustomTabWhereChromeOffersIt() {
        MainListView activity = Robolectric.buildActivity(MainListView.class).setup().get();
        new CustomTabsHelper(activity).openPublication(activity, mati);
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals("https://www.elmati.example/", tab.getDataString());
        // The expected toolbar colour, title visibility, close icon and exit animation show that
        // the helper sets each of them on the tab Intent.
        assertEquals(0xFF1A4F8B, tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
        assertEquals(CustomTabsIntent.SHOW_PAGE_TITLE, tab.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, 0));
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_CLOSE_BUTTON_ICON));
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_EXIT_ANIMATION_BUNDLE));
    }

    @Test
    public void fallsBackToBrowserActivityWhenTheTabCannotStart() {
        // With activity checking on, the shadow refuses to start an Intent that no activity
        // resolves. The tab Intent then fails, and the helper must fall back.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainListView activity = Robolectric.buildActivity(MainListView.class).setup().get();
        new CustomTabsHelper(activity).openUrl(activity, mati, "https://www.elmati.example/a");
        Intent fallback = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), fallback.getComponent().getClassName());
        // BrowserActivity gets the URL through an extra named after its own class plus ".url".
        assertEquals("https://www.elmati.example/a", fallback.getStringExtra(BrowserActivity.class.getName() + ".url"));
    }
}
