/*
 * Tests BrowserActivity started with a Publication extra and an optional URL extra. It checks the
 * page loaded, the header, the desktop user agent, the progress bar and refresh icon around a
 * reload, back navigation, handing the page to another app, analytics logging on a load error, and
 * finishing on home. Other tests cover links with other schemes and sharing through a chooser or a
 * store fallback.
 */
package com.brirolia.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lapema.premsacat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    /**
     * The desktop user agent flag is true here, and the X11 check below relies on it.
     */
    private final Publication revista = new Publication("revista", "La Revista", "Cultura i opinió",
            "https://www.larevista.example/", null, null, null, false, true, null);

    /**
     * Without the URL extra, the activity loads the publication's own url, as the first assertion
     * checks.
     */
    private BrowserActivity start(String url) {
        Intent intent = new Intent().putExtra(Publication.class.getName(), revista);
        if (url != null)
            intent.putExtra(BrowserActivity.class.getName() + ".url", url);
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    private static boolean shown(BrowserActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void loadsPageWithHeaderAndControls() {
        assertEquals(revista.getUrl(), shadowOf((WebView) start(null).findViewById(R.id.webView)).getLastLoadedUrl());

        BrowserActivity activity = start("https://www.larevista.example/a");
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://www.larevista.example/a", shadow.getLastLoadedUrl());
        assertEquals("La Revista", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());
        // A publication with the desktop flag set must get a user agent string that contains X11.
        assertTrue(webView.getSettings().getUserAgentString().contains("X11"));
        assertTrue(shown(activity, R.id.progressBar1));

        // Reporting 100 percent progress swaps the progress bar for the refresh icon. A refresh
        // then shows the bar again.
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        assertTrue(shown(activity, R.id.imageViewRefresh));
        assertFalse(shown(activity, R.id.progressBar1));
        activity.onClickRefresh(null);
        assertEquals(1, shadow.getReloadInvocations());
        assertTrue(shown(activity, R.id.progressBar1));

        // canGoBack is set to true first, so the back action reaches the WebView.
        shadow.setCanGoBack(true);
        activity.goBack(null);
        assertEquals(1, shadow.getGoBackInvocations());

        // The outside Intent carries the page that was loaded, not the publication's home url.
        activity.goBrowser(null);
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://www.larevista.example/a", external.getDataString());

        // Error code -2 with description "lookup" must be logged under the Analytics tag as "page
        // warning/" plus the description and the publication id.
        shadow.getWebViewClient().onReceivedError(webView, -2, "lookup", "https://www.larevista.example/b");
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("page warning/lookup/revista")));

        activity.onClickHome(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherSchemesGoToExternalApps() {
        BrowserActivity activity = start(null);
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A mailto link goes to another app, and the WebView is told not to load it. An https link
        // stays in the WebView and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:news@larevista.example"));
        assertEquals("mailto:news@larevista.example", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.larevista.example/b"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareUsesChooserOrFallsBackToStore() {
        BrowserActivity activity = start(null);
        activity.goShare(null);
        // With no app registered for ACTION_SEND, sharing opens a store page for a fixed app
        // instead.
        assertEquals("market://details?id=com.google.android.gm", shadowOf(activity).getNextStartedActivity().getDataString());

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Send";
        // Once one app handles text/plain sends, sharing opens a chooser that wraps a send Intent
        // whose text is the publication's url.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        activity.goShare(null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(revista.getUrl(), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
