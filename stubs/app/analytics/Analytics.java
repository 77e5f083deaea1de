// Stand-in for the analytics service: it hands out a Tracker that logs and sends nothing.
package app.analytics;

import android.content.Context;

public class Analytics {
    private static final Tracker tracker = new Tracker();

    public static Tracker get(Context context) {
        return tracker;
    }
}
