/*
 * Shows one publication's feed. onCreate reads the Publication from the launching Intent, fills
 * the header, and starts the background fetch. The list stays empty until the fetch adds its
 * items. A row click passes the Publication along with the link, so the opener has the
 * publication's settings.
 */
package com.brirolia.news;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirolia.rss.RssFeed;
import com.brirolia.rss.RssFeedLoader;
import com.brirolia.rss.RssItem;
import com.lapema.premsacat.R;

import org.jsoup.Jsoup;

import app.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the items of a publication's feed, which is fetched in the background. A click opens the
 * item's link through publicationOpener.
 */
public class RSSViewerActivity extends BaseActivity {
    private Publication publication;
    private ItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_viewer);
        // The extra is keyed by the Publication class name. Without it publication is null, and
        // setHeader on the next line throws.
        publication = getIntent().getParcelableExtra(Publication.class.getName());
        setHeader(publication.getTitle(), publication.getSubtitle());
        adapter = new ItemAdapter(new ArrayList<RssItem>());
        ListView listView = findViewById(R.id.rss_items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                publicationOpener.openUrl(RSSViewerActivity.this, publication, adapter.getItem(pos).getLink());
            }
        });
        // Carries the publication's date format, link replacement, date-ignored flag and cookie
        // into the fetch. A null cookie becomes an empty one.
        final RssFeed feed = new RssFeed(publication.getDateFormat(), publication.getLinkReplacement(),
                publication.isDateIgnored(), publication.getCookie());
        // THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks rather than queue
        // behind them on the default serial executor.
        new AsyncTask<Void, Void, List<RssItem>>() {
            @Override
            protected List<RssItem> doInBackground(Void... params) {
                RssFeedLoader.fetchFeed(feed, publication.getRssUrl());
                return feed.getItems();
            }

            @Override
            protected void onPostExecute(List<RssItem> items) {
                // Runs on the main thread. ArrayAdapter.addAll also notifies the ListView, so the
                // rows appear.
                adapter.addAll(items);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class ItemAdapter extends ArrayAdapter<RssItem> {
        ItemAdapter(List<RssItem> items) {
            super(RSSViewerActivity.this, R.layout.rss_item, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the ListView offers one. Inflating with attachToRoot
            // false leaves attaching the row to the ListView.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.rss_item, parent, false);
            RssItem item = getItem(position);
            ((TextView) view.findViewById(R.id.rss_item_title)).setText(item.getTitle());
            ((TextView) view.findViewById(R.id.rss_item_date)).setText(item.getDateText());
            ((TextView) view.findViewById(R.id.rss_item_text)).setText(
                    item.getContent() == null ? null : Jsoup.parse(item.getContent()).text());
            ImageView image = view.findViewById(R.id.rss_item_image);
            // Rows are recycled, so a row without an image hides the view and clears its tag
            // instead of keeping what an earlier item set.
            if (item.getImageUrl() == null) {
                image.setVisibility(View.GONE);
                image.setTag(null);
            } else {
                // As ImageLoaderTest shows, the bitmap is set at once from the cache or later
                // after loading, and the view becomes visible again.
                ImageLoader.showImage(image, item.getImageUrl());
            }
            return view;
        }
    }
}
