/*
 * Opens web pages for the news screens, either in a Chrome Custom Tab or in the app's own
 * BrowserActivity. The constructor checks once whether Chrome offers the Custom Tabs service, and
 * openUrl chooses its path from that flag. If launching the tab fails, openUrl clears the flag and
 * calls itself again, so that call and every later one use the in-app browser. getSession reuses
 * one session per client, and warmUp asks Chrome to connect only while no session exists.
 */
package app.browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.lapema.premsacat.R;
import com.brirolia.news.BaseActivity;
import com.brirolia.news.BrowserActivity;
import com.brirolia.news.Publication;

import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsSession;

public class CustomTabsHelper {
    private CustomTabsClient client;
    private CustomTabsSession session;
    /**
     * Starts as the result of the Chrome service check and can only go from true to false, when
     * openUrl catches ActivityNotFoundException.
     */
    private boolean customTabsAvailable;
    /**
     * Static, so the close-button bitmap is decoded by the first helper built and then shared by
     * all later instances.
     */
    private static Bitmap arrowIcon;

    /**
     * Runs the package-manager service lookup on every construction, while the icon decode happens
     * only while the static field is still null.
     */
    public CustomTabsHelper(Context context) {
        customTabsAvailable = isCustomTabsSupported(context);
        if (arrowIcon == null)
            arrowIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_arrow_back);
    }
    /**
     * True only when the package manager resolves a service for the Custom Tabs service action
     * inside Chrome's package; any other browser that offers the same service is not counted.
     */
    private static boolean isCustomTabsSupported(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = "com.android.chrome";
        Intent serviceIntent = new Intent();
        serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
        serviceIntent.setPackage(packageName);
        return pm.resolveService(serviceIntent, 0) != null;
    }

    /**
     * Returns null, and drops any cached session, while there is no client; with a client it
     * creates a session once and returns that same object on later calls.
     */
    public CustomTabsSession getSession() {
        if (client == null) {
            session = null;
        } else if (session == null) {
            session = client.newSession(null);
        }
        return session;
    }

    /**
     * Does nothing when Custom Tabs are unavailable or a session already exists.
     */
    public void warmUp(Context context) {
        if (customTabsAvailable && getSession() == null) {
            CustomTabsClient.connectAndInitialize(context, "com.android.chrome");
        }
    }

    public void openPublication(BaseActivity activity, Publication pub)
    {
        openUrl(activity, pub, pub.getUrl());
    }

    /**
     * In the Custom Tabs branch a failed launch is caught, the flag is cleared and the method
     * calls itself; the second call takes the BrowserActivity branch, so the recursion runs at
     * most one level deep.
     */
    public void openUrl(BaseActivity activity, Publication pub, String url) {
        // Without Custom Tabs support the page opens in the app's own browser screen
        if (!customTabsAvailable) {
            Intent intent = new Intent(activity, BrowserActivity.class);
            // The publication and the url travel as two extras, the second keyed by the
            // BrowserActivity class name plus ".url".
            intent.putExtra(Publication.class.getName(), pub);
            intent.putExtra(BrowserActivity.class.getName() + ".url", url);
            activity.launch(intent);
        } else {
            try {
                CustomTabsSession session = getSession();
                CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(session);
                // The tab's toolbar uses the same colour resource as the main screen's toolbar.
                intentBuilder.setToolbarColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.mainscreen_toolbar_bg));
                intentBuilder.setShowTitle(true);
                intentBuilder.enableUrlBarHiding();

                // Start and exit animations slide in opposite directions: left on opening, right
                // on closing.
                intentBuilder.setStartAnimations(activity
                        , R.anim.anim_slide_in_left
                        , R.anim.anim_slide_out_left);
                intentBuilder.setExitAnimations(activity
                        , R.anim.anim_slide_in_right
                        , R.anim.anim_slide_out_right);
                // When the bitmap is null the builder keeps its default close button.
                if (arrowIcon != null)
                    intentBuilder.setCloseButtonIcon(arrowIcon);
                CustomTabsIntent customTabsIntent = intentBuilder.build();
                // Pins the launch to Chrome, the package the availability check looked for.
                customTabsIntent.intent.setPackage("com.android.chrome");
                customTabsIntent.launchUrl(activity, Uri.parse(url));
            } catch (ActivityNotFoundException ex) {
                customTabsAvailable = false;
                openUrl(activity, pub, url);
            }
        }
    }
}
