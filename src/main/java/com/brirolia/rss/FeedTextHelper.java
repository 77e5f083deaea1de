package com.brirolia.rss;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text helpers of one feed parse: dates, URLs and authors.
 */
public class FeedTextHelper {
    // RFC 822 dates of RSS, then the ISO 8601 dates of Atom
    private static final String[] FEED_DATE_PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};

    /**
     * The publication's own date format. When set, it is the only one tried.
     */
    public SimpleDateFormat dateFormat;

    /**
     * Null stays null and absolute URLs are kept; others are resolved against base.
     */
    public String resolveUrl(String uri, String base) {
        if (uri == null)
            return null;
        uri = uri.trim();
        if (uri.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*"))
            return uri;
        try {
            return new URL(new URL(base), uri).toString();
        } catch (MalformedURLException e) {
            return uri;
        }
    }

    /**
     * Returns null when no format fits.
     */
    public Date parseDate(String text) {
        if (text == null)
            return null;
        text = text.trim();
        if (dateFormat != null)
            return parse(dateFormat, text);
        for (String pattern : FEED_DATE_PATTERNS) {
            Date date = parse(new SimpleDateFormat(pattern, Locale.US), text);
            if (date != null)
                return date;
        }
        return null;
    }

    private static Date parse(SimpleDateFormat format, String text) {
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * RSS gives the author as "mail (Name)": the name is kept.
     */
    public String cleanAuthor(String text) {
        int open = text.indexOf('(');
        int close = text.lastIndexOf(')');
        if (text.contains("@") && open >= 0 && close > open)
            return text.substring(open + 1, close).trim();
        return text;
    }
}
