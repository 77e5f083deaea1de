// Stand-in for the analytics service's tracker: each call is written to the log under the tag
// "Analytics" and nothing is sent.
package app.analytics;

import android.util.Log;

public class Tracker {
    private static final String TAG = "Analytics";

    public enum LinkType {
        link
    }

    public void trackPageView(String path) {
        Log.i(TAG, "page " + path);
    }

    public void trackLink(String url, LinkType type) {
        Log.i(TAG, type + " " + url);
    }

    public void setVisitVar(int index, String name, String value) {
        Log.i(TAG, "var " + index + " " + name + "=" + value);
    }

    public void setResolution(int width, int height) {
        Log.i(TAG, "resolution " + width + "x" + height);
    }
}
