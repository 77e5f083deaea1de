/*
 * Unit tests for helpers of the image package: finding image URLs in HTML, merging Bundles in
 * BundleHolder, reflective no-argument calls through MethodInvoker, and a TextDecryptor call that
 * is expected to throw.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void extractsImageUrlsInOrderUpToMax() {
        // Tag and attribute names in any case and both quote styles must be found, and each src
        // value is returned as written.
        String html = "<p><IMG SRC=\"/A.png\"> <img alt='x' src='/b.png'> <img src=\"/c.png\"></p>";
        assertEquals(List.of("/A.png", "/b.png", "/c.png"), ImageUrlParser.extractImageUrls(html, 5));
        assertEquals(List.of("/A.png", "/b.png"), ImageUrlParser.extractImageUrls(html, 2));
        // Only /a.png is expected although the limit is 5. An img with width "1" therefore ends
        // the scan rather than just being skipped.
        assertEquals(List.of("/a.png"), ImageUrlParser.extractImageUrls(
                "<img src=\"/a.png\"><img width=\"1\" src=\"/pixel.gif\"><img src=\"/c.png\">", 5));
        Locale locale = Locale.getDefault();
        try {
            assertEquals(List.of("/İ.png"), ImageUrlParser.extractImageUrls("<p>İ</p><img src=\"/İ.png\">", 5));
            // Under a Turkish default locale, case folding of "I" differs, yet the upper-case IMG
            // SRC must still match. The finally block restores the locale for later tests.
            Locale.setDefault(new Locale("tr", "TR"));
            assertEquals(List.of("/A.png"), ImageUrlParser.extractImageUrls(html, 1));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void bundleHolderMergesAndTakeEmpties() {
        Bundle first = new Bundle();
        first.putString("a", "1");
        first.putString("b", "1");
        Bundle second = new Bundle();
        second.putString("b", "2");
        BundleHolder.getInstance().storeBundle(first);
        BundleHolder.getInstance().storeBundle(second);
        // storeBundle merges into one held Bundle, with later keys overwriting earlier ones.
        // takeBundle hands the Bundle over and leaves nothing, so a second take is null.
        Bundle taken = BundleHolder.getInstance().takeBundle();
        assertEquals("1", taken.getString("a"));
        assertEquals("2", taken.getString("b"));
        assertNull(BundleHolder.getInstance().takeBundle());
    }

    public static class Target {
        public boolean called;

        public void run() {
            called = true;
        }

        public void fail() {
            throw new IllegalStateException();
        }

        void hidden() {
        }
    }

    @Test
    public void invokesPublicNoArgMethodsOnly() {
        Target target = new Target();
        assertTrue(MethodInvoker.invokeNoArg(target, "run"));
        assertTrue(target.called);
        // A method that throws, a package-private method, a missing method and a null target each
        // give false instead of an exception.
        assertFalse(MethodInvoker.invokeNoArg(target, "fail"));
        assertFalse(MethodInvoker.invokeNoArg(target, "hidden"));
        assertFalse(MethodInvoker.invokeNoArg(target, "missing"));
        assertFalse(MethodInvoker.invokeNoArg(null, "run"));
    }

    @Test
    public void hiddenStringsAreNotDecoded() {
        assertThrows(RuntimeException.class, () -> TextDecryptor.decrypt("c2VjcmV0"));
    }
}
