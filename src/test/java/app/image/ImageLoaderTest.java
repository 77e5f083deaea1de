/*
 * Runs ImageLoader against a LocalServer that serves generated PNGs and an SVG. It covers bitmap
 * caching, showing images from the cache or after a background load, cropping and down-sampling,
 * SVG sizing, and caching of failures. Each test instance opens its own server, and @After closes
 * it.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import testutil.LocalServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {
    private final LocalServer server;

    public ImageLoaderTest() throws Exception {
        server = new LocalServer();
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void decodesCachesAndShowsImages() throws Exception {
        String url = server.putPng("/a.png", 40, 30);
        Bitmap bitmap = ImageLoader.getBitmap(url, false);
        assertEquals(40, bitmap.getWidth());
        // The second call returns the very same Bitmap object, so results are cached by URL.
        assertSame(bitmap, ImageLoader.getBitmap(url, false));

        ImageView cached = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoader.showImage(cached, url);
        assertSame(bitmap, ((BitmapDrawable) cached.getDrawable()).getBitmap());

        ImageView loaded = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoader.showImage(loaded, server.putPng("/b.png", 20, 10));
        // This URL is not cached, so the bitmap arrives later. The test polls until the view turns
        // visible.
        LocalServer.waitFor(() -> loaded.getVisibility() == View.VISIBLE);
        assertEquals(20, ((BitmapDrawable) loaded.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void cropsAndDownSamples() {
        // The suffix "|10|20|300|100" gives a 300 by 100 bitmap, so the last two numbers are the
        // crop's width and height.
        Bitmap crop = ImageLoader.getBitmap(server.putPng("/crop.png", 1000, 600) + "|10|20|300|100", true);
        assertEquals(300, crop.getWidth());
        assertEquals(100, crop.getHeight());
        Bitmap big = ImageLoader.getBitmap(server.url("/crop.png"), true);
        // With the second argument true, the 1000 by 600 image comes back no larger than 500 by
        // 300.
        assertTrue(big.getWidth() <= 500 && big.getHeight() <= 300);
    }

    @Test
    public void drawsSvgAtGivenOrDocumentSize() {
        // The SVG must be parsed with a namespace-aware SAX factory, so the property is set before
        // any SVG is read.
        System.setProperty("javax.xml.parsers.SAXParserFactory", testutil.NamespaceAwareSaxFactory.class.getName());
        server.put("/icon.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"256\" height=\"100\"><rect width=\"10\" height=\"10\"/></svg>");
        Bitmap given = ImageLoader.getBitmap(server.url("/icon.svg") + "|64|32", false);
        assertEquals(64, given.getWidth());
        assertEquals(32, given.getHeight());
        Bitmap scaled = ImageLoader.getBitmap(server.url("/icon.svg?v=1"), false);
        // With no size suffix, the 256 by 100 document comes out at 512 by 200, twice its declared
        // size. The query string makes the URL differ from the one above.
        assertEquals(512, scaled.getWidth());
        assertEquals(200, scaled.getHeight());
    }

    @Test
    public void cachesFailures() {
        String url = server.url("/late.png");
        assertNull(ImageLoader.getBitmap(url, false));
        server.putPng("/late.png", 20, 20);
        // After a URL has failed, it keeps returning null even once the file exists, so failures
        // are cached. A 1 by 1 image also gives null.
        assertNull(ImageLoader.getBitmap(url, false));
        assertNull(ImageLoader.getBitmap(server.putPng("/dot.png", 1, 1), false));
    }
}
