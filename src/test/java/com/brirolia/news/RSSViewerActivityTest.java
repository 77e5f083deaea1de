/*
 * Runs the feed viewer against a feed served by LocalServer and checks the header title, the
 * newest-first order of the items, how a row is filled, the image that loads in the background,
 * and the browser opened by a row click. Native graphics mode gives real bitmaps, so the served
 * PNG can be decoded and drawn.
 */
package com.brirolia.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirolia.rss.RssItem;
import com.lapema.premsacat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import testutil.LocalServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RSSViewerActivityTest {
    @Test
    public void listsFeedNewestFirstWithImagesAndOpensLinks() throws Exception {
        // try-with-resources stops the server even when an assertion fails.
        try (LocalServer server = new LocalServer()) {
            // The feed has two items, "Old" dated January and "New" dated March. "New" has an
            // escaped ampersand and a relative enclosure URL.
            server.put("/feed.xml", "<rss><channel><title>Diari</title>"
                    + "<item><title>Old</title><link>/old</link><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate></item>"
                    + "<item><title>New</title><link>/new</link><pubDate>Fri, 01 Mar 2024 10:00:00 GMT</pubDate>"
                    + "<description>Text &amp; more</description><enclosure url=\"/new.png\"/></item>"
                    + "</channel></rss>");
            server.putPng("/new.png", 40, 30);
            // The feed URL is the fifth constructor argument. The activity gets the publication as
            // a parcel under the Publication class name.
            Publication diari = new Publication("eldiari", "El Diari", "Notícies", "https://www.eldiari.example/",
                    server.url("/feed.xml"), null, null, false, false, null);

            RSSViewerActivity activity = Robolectric.buildActivity(RSSViewerActivity.class,
                    new Intent().putExtra(Publication.class.getName(), diari)).setup().get();
            assertEquals("El Diari", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());
            ListView list = activity.findViewById(R.id.rss_items);
            // The feed loads on a background thread, so waitFor idles the main looper until both
            // items are in the adapter. "Old" at position 1 shows the newest-first order.
            LocalServer.waitFor(() -> list.getAdapter().getCount() == 2);
            assertEquals("Old", ((RssItem) list.getAdapter().getItem(1)).getTitle());

            View row = list.getAdapter().getView(0, null, list);
            assertEquals("New", ((TextView) row.findViewById(R.id.rss_item_title)).getText().toString());
            // The date is shown as the pubDate text exactly as written in the feed, and the
            // description's entity is decoded.
            assertEquals("Fri, 01 Mar 2024 10:00:00 GMT", ((TextView) row.findViewById(R.id.rss_item_date)).getText().toString());
            assertEquals("Text & more", ((TextView) row.findViewById(R.id.rss_item_text)).getText().toString());
            ImageView image = row.findViewById(R.id.rss_item_image);
            // The row image becomes visible only once the enclosure has been fetched, which needs
            // more looper passes.
            LocalServer.waitFor(() -> image.getVisibility() == View.VISIBLE);
            assertNotNull(image.getDrawable());

            list.performItemClick(row, 0, 0);
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
            // The relative link "/new" is resolved against the feed's server.
            assertEquals(server.url("/new"), open.getStringExtra(BrowserActivity.class.getName() + ".url"));
        }
    }
}
