/*
 * Collects image addresses from the img tags of an HTML string, in document order, stopping after
 * max addresses or at the first tag whose width attribute is "1". Each tag is scanned from "<img "
 * to the next '>'.
 */
package app.image;

import java.util.ArrayList;
import java.util.List;

public class ImageUrlParser {
    public static List<String> extractImageUrls(String html, int max) {
        List<String> urls = new ArrayList<String>();
        // Searching works on the text lowercased char by char, which keeps every index and ignores
        // the locale, but values are cut from the original html at the same indices, so their case
        // is kept.
        char[] chars = html.toCharArray();
        // Character.toLowerCase works on single chars and ignores the locale, so each index in the
        // lowercase copy matches the same position in html.
        for (int i = 0; i < chars.length; i++)
            chars[i] = Character.toLowerCase(chars[i]);
        String lowercase = new String(chars);

        int start = 0;
        int end;
        int tmp;
        int r1, r2;
        while (-1 != (start = lowercase.indexOf("<img ", start))) {
            if (-1 == (end = lowercase.indexOf(">", start)))
                break;

            // an image with width "1" ends the scan
            if (-1 != (tmp = lowercase.indexOf("width", start))) {
                r1 = lowercase.indexOf('\'', tmp);
                r2 = lowercase.indexOf('"', tmp);

                if (r1 >= 0 || r2 >= 0) {
                    r1 = r1 < 0 ? Integer.MAX_VALUE : r1;
                    r2 = r2 < 0 ? Integer.MAX_VALUE : r2;

                    // The attribute value uses whichever quote character comes first after the
                    // attribute name.
                    char q = r1 < r2 ? '\'' : '"';
                    int s, t = r1 < r2 ? r1 + 1 : r2 + 1;
                    if (t < end) {
                        s = t;
                        t = lowercase.indexOf(q, s);
                        // Example: for <img width="1" src="x.gif"> the value between the quotes is
                        // "1", so the scan stops and only the urls found before are returned.
                        if (t >= 0 && t <= end)
                            if ("1".equals(html.substring(s, t)))
                                break;
                    }
                }
            }

            if (-1 != (tmp = lowercase.indexOf("src", start))) {
                r1 = lowercase.indexOf('\'', tmp);
                r2 = lowercase.indexOf('"', tmp);

                if (r1 >= 0 || r2 >= 0) {
                    r1 = r1 < 0 ? Integer.MAX_VALUE : r1;
                    r2 = r2 < 0 ? Integer.MAX_VALUE : r2;

                    char q = r1 < r2 ? '\'' : '"';
                    int s, t = r1 < r2 ? r1 + 1 : r2 + 1;
                    if (t < end) {
                        s = t;
                        t = lowercase.indexOf(q, s);
                        if (t >= 0 && t <= end) {
                            // Example: <IMG SRC='Pic.PNG'> matches in the lowercase copy, but the
                            // value is cut from html, so "Pic.PNG" keeps its case.
                            urls.add(html.substring(s, t));
                            // The check runs after adding, so a max of zero or less still returns
                            // one url when a tag holds one.
                            if (urls.size() >= max)
                                break;
                        }
                    }
                }
            }

            // The next search starts at this tag's closing '>'.
            start = end;
        }
        return urls;
    }

}
