/*
 * Fetches images over HTTP, decodes them into bitmaps and keeps them in a small in-memory cache
 * keyed by the full url string. showImage fills an ImageView from the cache or from a background
 * task, and getBitmap loads synchronously, choosing an SVG or a raster decoder from the path's
 * extension. Urls may carry extra fields after '|': two numbers set an SVG's pixel size, and four
 * numbers crop a raster image. Any failed load stores a shared placeholder in the cache
 * permanently, so the url is not fetched again; getBitmap then returns null and showImage hides
 * the view.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.lapema.premsacat.R;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ImageLoader {

    /**
     * A single shared 1x1 bitmap that marks failed urls in the cache; it is compared by identity,
     * never drawn as content.
     */
    private static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    /**
     * urlParts[0] is the address to fetch; with five parts the other four are crop x, y, width and
     * height. The image is decoded twice: a first pass reads only its size, which sets the sample
     * factor used by the second pass.
     */
    private static Bitmap decodeBitmap(String url, String[] urlParts, boolean permanent) {
        BufferedInputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            inputStream = new BufferedInputStream(openFollowingRedirects(urlParts[0])); // catch inputstream errors here

            // The bounds pass reads from the start of the stream, so the mark lets the full decode
            // start again from the first byte without a new request.
            inputStream.mark(1024);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            try {
                // reset fails when the bounds pass read more bytes than the mark keeps, and in
                // that case the image is requested again.
                inputStream.reset();
            } catch (IOException ex) {
                inputStream.close();
                inputStream = new BufferedInputStream(openFollowingRedirects(urlParts[0]));
            }

            int h = options.outHeight;
            int w = options.outWidth;

            // Images of one pixel or less in either direction are treated as failures, which
            // caches the placeholder.
            if (h <= 1 || w <= 1)
                throw new RuntimeException("1x1");

            int scale;
            // Cropping needs the full-size bitmap, because its offsets are in source pixels, so
            // five-part urls are never scaled down.
            if (urlParts.length == 5 || (h <= 400 && w <= 400))
                scale = 1;
            else {
                // h is reused here for the width ratio, and the larger of the two rounded ratios
                // wins: a 1200 x 900 image gives round(3.0)=3 and round(2.25)=2, so it is sampled
                // at 3.
                scale = Math.round((float) h / 400);
                h = Math.round((float) w / 400);
                scale = scale > h ? scale : h;
            }

            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (null == bitmap)
                throw new RuntimeException("undecodable");

            if (urlParts.length == 5)
                bitmap = Bitmap.createBitmap(bitmap
                        , Integer.parseInt(urlParts[1])
                        , Integer.parseInt(urlParts[2])
                        , Integer.parseInt(urlParts[3])
                        , Integer.parseInt(urlParts[4]));

            // Cached under the whole url string, crop fields included, so one address with
            // different crops gives separate entries.
            BitmapCache.put(url, bitmap, permanent);
        } catch (Exception ex) {
            if (null != inputStream) try {
                inputStream.close();
            } catch (IOException e) {
            }
            // Catches every exception, including bad numbers in the crop fields, and caches the
            // placeholder permanently so that url is not fetched again.
            if (null != placeholderBitmap)
                BitmapCache.put(url, placeholderBitmap, true);
            return null;
        } finally {
            if (null != inputStream) try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
        return bitmap;
    }

    /**
     * Follows at most five 301 or 302 responses that carry a Location header; any other status
     * returns the body stream as it is.
     */
    private static InputStream openFollowingRedirects(String url) throws IOException {
        URL cur = new URL(url);
        int maxRedir = 5;
        while (true) {
            String loc = null;
            HttpURLConnection urlConnection = (HttpURLConnection) cur.openConnection();
            // Redirects are handled by the loop below instead of by the connection, so the hop
            // count is limited here.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 Example_RSS");
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(true);
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if ((null != (loc = urlConnection.getHeaderField("Location")))
                    && (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
                // Resolving against the current URL makes a relative Location work too.
                cur = new URL(cur, loc);
                urlConnection.disconnect();
                if (maxRedir-- > 0)
                    continue;
            }
            return urlConnection.getInputStream();
        }
    }

    /**
     * The early return skips work when the view already shows this url; the tag and the visibility
     * together are what mark that state.
     */
    public static void showImage(final ImageView view, final String url) {
        //two steps
        //1.if there is in cache, show from cache
        //2.in other case - load in a background task

        if (url.equals(view.getTag()) && view.getVisibility() == View.VISIBLE)
            return;

        // The tag records which url the view is waiting for, and the async result is applied only
        // if it still matches.
        view.setTag(url);
        Bitmap bitmap = BitmapCache.get(url);
        if (null != bitmap) {
            view.setImageBitmap(bitmap);
            // A placeholder hit means an earlier load failed, so the view is hidden and its tag
            // cleared.
            if (bitmap == placeholderBitmap) {
                view.setVisibility(View.GONE);
                view.setTag(null);
            }
            return;
        }
        // INVISIBLE keeps the view's place in the layout while the load runs; it becomes VISIBLE
        // or GONE once the task finishes.
        view.setVisibility(View.INVISIBLE);
        view.setImageResource(R.drawable.two_pixels);

        // The task holds the view weakly, so a view that goes away during a slow download can
        // still be collected.
        final WeakReference<ImageView> viewRef = new WeakReference<ImageView>(view);

        AsyncTask<Object, Void, Bitmap> task = new AsyncTask<Object, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Object... params) {
                return loadBitmap(url, false);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (null != viewRef.get()) {
                    ImageView view = viewRef.get();
                    // A recycled view may by now wait for another url, and in that case the result
                    // is dropped.
                    if (url.equals(view.getTag())) {
                        view.setImageBitmap(bitmap);
                        if (bitmap != null) 
                            view.setVisibility(View.VISIBLE);
                         else {
                             view.setVisibility(View.GONE);
                             view.setTag(null);
                         }

                        // The fade-in uses View.animate, which the platform offers from API 12,
                        // HONEYCOMB_MR1.
                        if (null != bitmap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                            view.setAlpha(0.0F);
                            view.animate().alpha(1.0F).setDuration(300L)
                                    .setListener(null);
                        }
                    }
                }
            }
        };

        // From HONEYCOMB on, the task goes to the thread pool so several images can load at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else 
            task.execute();
    }

    /**
     * Passes the url as its only part, so showImage never crops and always uses the raster
     * decoder, even for SVG addresses.
     */
    private static Bitmap loadBitmap(String url, boolean permanent) {
        //load via internet decoding bitmap
        return decodeBitmap(url, new String[]{url}, permanent);
    }

    /**
     * With two numbers after the address, they set the output size in pixels; otherwise the size
     * comes from the view box or, lacking one, the document size, and narrow images are scaled up.
     */
    private static Bitmap decodeSvg(String url, String[] urlParts, boolean permanent) {
        //load via internet decoding bitmap
        try (InputStream inputStream = openFollowingRedirects(urlParts[0])) {
            SVG svg = SVG.getFromInputStream(inputStream);
            int width, height;
            if (urlParts.length >= 3) {
                width = Integer.parseInt(urlParts[1]);
                height = Integer.parseInt(urlParts[2]);
            } else {
                if (null != svg.getDocumentViewBox()) {
                    width = (int) svg.getDocumentViewBox().width();
                    height = (int) svg.getDocumentViewBox().height();
                } else {
                    width = (int) svg.getDocumentWidth();
                    height = (int) svg.getDocumentHeight();
                }
                // Example: a 128 x 64 drawing gives a factor of 4.0 and is rendered at 512 x 256.
                // The view box set first makes the drawing scale to the larger size.
                if (width < 512) {
                    if (null == svg.getDocumentViewBox())
                        svg.setDocumentViewBox(0.0F, 0.0F, width, height);
                    // scale up to a width of 512, keeping the aspect ratio
                    float factor = 512F / width;
                    width *= factor;
                    height *= factor;
                }
            }
            // The document size must match the bitmap size, or the picture is drawn at another
            // scale.
            svg.setDocumentWidth(width);
            svg.setDocumentHeight(height);

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(bitmap);
            bitmapCanvas.drawPicture(svg.renderToPicture(), new Rect(0, 0, width, height));
            BitmapCache.put(url, bitmap, permanent);
            return bitmap;
        } catch (IOException | SVGParseException ex) {
            // Only IO and parse errors reach this point; other exceptions, such as a bad number in
            // the size fields, pass to the caller.
            if (null != placeholderBitmap)
                BitmapCache.put(url, placeholderBitmap, true);
            return null;
        }
    }

    public static Bitmap getBitmap(String url, boolean permanent) {
        //1.if we have in cache - use it
        //2.in other case - load from internet via web and save to cache

        Bitmap bitmap = BitmapCache.get(url);
        if (null == bitmap) {
            String[] urlParts = url.split("\\|");
            String path = urlParts[0];
            int t;
            if (0 <= (t = path.indexOf('?')))
                path = path.substring(0, t);

            if (path.endsWith(".svg"))
                bitmap = decodeSvg(url, urlParts, permanent);
            else
                bitmap = decodeBitmap(url, urlParts, permanent);
        }
        // Callers never get the placeholder; for a url that failed before they get null.
        return bitmap == placeholderBitmap ? null : bitmap;
    }

    /**
     * Holds up to 30 bitmaps before it evicts. Only entries stored as not permanent enter the
     * eviction queue, so placeholders and permanent images are never removed.
     */
    static class BitmapCache {
        private static final Map<String, Bitmap> mCache = new HashMap<String, Bitmap>();
        /**
         * Non-permanent keys in the order they were inserted; the head is the next one evicted.
         */
        private static final LinkedList<String> mQueue = new LinkedList<String>();

        public synchronized static Bitmap get(String key) {
            return mCache.containsKey(key) ? mCache.get(key) : null;
        }

        // drops the oldest entry that is not kept permanently
        private static void evictOldest() {
            // When every entry is permanent the queue is empty and nothing is removed, so put
            // still adds and the map can grow beyond 30.
            if (!mQueue.isEmpty()) {
                String top = mQueue.removeFirst();
                mCache.remove(top);
            }
        }

        /**
         * A key that is already present is left as it was, so the first bitmap stored for a url
         * stays.
         */
        public synchronized static void put(String key, Bitmap bitmap, boolean permanent) {
            if (!mCache.containsKey(key)) {
                if (mCache.size() >= 30) {
                    evictOldest();
                }
                mCache.put(key, bitmap);
                if (!permanent)
                    mQueue.addLast(key);
            }
        }
    }

}
