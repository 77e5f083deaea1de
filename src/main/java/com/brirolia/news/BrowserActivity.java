/*
 * Shows one publication's web page in an embedded WebView, with back, forward, refresh, share and
 * open-in-browser actions. onCreate reads the publication, and an optional explicit URL, from the
 * intent extras. It then configures the WebView settings and installs a client that keeps http and
 * https links in the view and hands other schemes to the system. It also picks a chrome client by
 * API level. Navigation actions show the progress bar, and the chrome client swaps it back for the
 * refresh icon when loading reaches 100. The lifecycle callbacks pause, resume, save and finally
 * tear down the WebView that onCreate looked up.
 */
package com.brirolia.news;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebView.WebViewTransport;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.lapema.premsacat.R;

import app.analytics.Analytics;
import app.analytics.Tracker;
import app.image.MethodInvoker;

import java.lang.reflect.Field;

public class BrowserActivity extends BaseActivity {
    private WebView webView;
    /**
     * Stays null when the launching intent has no publication extra; onCreate then returns before
     * any WebView setup or loading.
     */
    private Publication publication;

    /**
     * Show the refresh icon
     */
    private void showRefreshButton() {
        // After either this helper or showProgress runs, exactly one of the progress bar and
        // refresh icon is visible.
        findViewById(R.id.progressBar1).setVisibility(View.GONE);
        findViewById(R.id.imageViewRefresh).setVisibility(View
                .VISIBLE);
    }

    /**
     * Show the progress icon
     */
    private void showProgress() {
        findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        findViewById(R.id.imageViewRefresh).setVisibility(View.GONE);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Event goBack
     *
     * @param view
     */
    public void goBack(View view) {
        // The progress indicator is only shown when there is history to go back to; otherwise the
        // tap does nothing.
        if (webView.canGoBack()) {
            webView.goBack();
            showProgress();
        }
    }

    /**
     * Event open the navigator
     *
     * @param view
     */
    public void goBrowser(View view) {
        String url;
        // Prefers the URL currently displayed, which can differ from the publication's start URL
        // after in-page navigation, and falls back to the publication URL before any page reports
        // one.
        if (webView != null && webView.getUrl() != null) {
            url = webView.getUrl();
        } else {
            url = publication.getUrl();
        }
        // The external view intent is sent through the inherited launch helper, and both a page
        // view and the outgoing link are then tracked.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        Analytics.get(this).trackPageView("event/clickBrowser");
        Analytics.get(this).trackLink(url, Tracker.LinkType.link);
    }

    /**
     * Event goForward
     *
     * @param view
     */
    public void goForward(View view) {
        if (webView.canGoForward()) {
            webView.goForward();
            showProgress();
        }
    }

    /**
     * Event goShare
     *
     * @param view
     */
    public void goShare(View view) {
        // Sharing does nothing until the WebView exists and reports a current URL; the page title
        // becomes the subject and the URL the body.
        if (webView != null && webView.getUrl() != null) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, webView.getTitle());
            emailIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
            emailIntent.setType("text/plain");
            // Checks that at least one activity accepts a plain-text send; if none does, a market
            // details page is opened through ACTION_VIEW instead, and a separate analytics event
            // records that case.
            if (getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                startActivity(Intent.createChooser(emailIntent, this.getString(R.string.share)));
                Analytics.get(this).trackPageView("event/clickShare");
            } else {
                Uri uri = Uri.parse("market://details?id=com.google.android.gm");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
                Analytics.get(this).trackPageView("event/clickShare#noitems");
            }
        }
    }

    /**
     * Event onClickHome
     *
     * @param view
     */
    public void onClickHome(View view) {
        finish();
    }

    /**
     * Event onClickRefresh
     *
     * @param view
     */
    public void onClickRefresh(View view) {
        // Progress is shown before reload so the refresh icon disappears at once;
        // onProgressChanged restores it when loading reaches 100.
        showProgress();
        webView.reload();
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title window feature has to be requested before setContentView, since window
        // features cannot change once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);
        webView = findViewById(R.id.webView);
        // Without extras or a publication the activity shows an empty WebView with no settings or
        // clients installed.
        Bundle extras = getIntent().getExtras();
        if (extras == null) return;
        publication = extras.getParcelable(Publication.class.getName());
        if (publication == null) return;
        // An explicit URL extra, keyed by this class name plus ".url", takes priority over the
        // publication's own URL.
        String url = extras.getString(BrowserActivity.class.getName() + ".url");
        if (url == null) url = publication.getUrl();
        setHeader(publication.getTitle(), publication.getSubtitle());
        // If both the extra and the publication URL are null, the header is still set but nothing
        // is configured or loaded.
        if (url != null) {
            int currentapiVersion = Build.VERSION.SDK_INT;
            WebSettings s = webView.getSettings();
            s.setJavaScriptEnabled(true);
            s.setSupportZoom(true);
            s.setBuiltInZoomControls(true);
            s.setDomStorageEnabled(true);
            webView.setWebViewClient(new ChromeWebViewClient());
            // Below Honeycomb the video client is used; it extends the fullscreen client and
            // replaces only its custom-view handling.
            webView.setWebChromeClient(currentapiVersion < Build.VERSION_CODES.HONEYCOMB ? new VideoChromeClient() :
                    new FullscreenChromeClient());
            if (currentapiVersion < Build.VERSION_CODES.HONEYCOMB) {
                s.setLightTouchEnabled(true);
            }
            if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
                s.setDisplayZoomControls(false);
                s.setAllowContentAccess(true);
            }
            // Cache and database storage go into cache and databases subfolders of the app's
            // private files directory.
            if (getFilesDir() != null) {
                s.setAppCachePath(getFilesDir().getAbsolutePath() + "/cache");
                s.setDatabasePath(getFilesDir().getAbsolutePath() + "/databases");
            }
            s.setDomStorageEnabled(true);
            s.setAppCacheEnabled(true);
            s.setAllowFileAccess(true);
            s.setDatabaseEnabled(true);
            s.setSupportZoom(true);
            s.setBuiltInZoomControls(true);
            s.setJavaScriptEnabled(true);
            s.setJavaScriptCanOpenWindowsAutomatically(true);
            // Multiple-window support together with JavaScript window opening is what makes the
            // WebView call onCreateWindow in the chrome client for popups.
            s.setSupportMultipleWindows(true);
            // Render priority is only set below Jelly Bean MR2, and a SecurityException from that
            // call is swallowed so setup continues.
            if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    s.setRenderPriority(RenderPriority.HIGH);
                } catch (SecurityException e) {
                }
            }
            // Wide viewport plus overview mode makes pages laid out for desktop width load zoomed
            // out to fit the screen.
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);
            s.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
            s.setBlockNetworkImage(false);
            s.setLoadsImagesAutomatically(true);
            // Publications flagged for it get a fixed desktop browser user agent, so sites that
            // vary by user agent return their desktop pages.
            if (publication.useDesktopUserAgent()) {
                s.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0" +
                        ".696.34 Safari/534.24");
            }
            // On recreation the back/forward state saved in onSaveInstanceState is restored
            // instead of loading the URL again.
            if (savedInstanceState != null) webView.restoreState(savedInstanceState);
            else webView.loadUrl(url);
            showProgress();
            // Calls the WebView's onResume by name through MethodInvoker rather than directly.
            MethodInvoker.invokeNoArg(webView, "onResume");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop a WebView refuses third-party cookies by default, so they are
                // enabled explicitly for embedded content.
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Load about:blank and stop loading first so scripts and media halt. Then detach the
        // clients so no callback reaches a destroyed activity, and remove the view from its parent
        // and destroy it before dropping the reference.
        super.onDestroy();
        webView.loadUrl("about:blank");
        webView.stopLoading();
        MethodInvoker.invokeNoArg(webView, "onPause");
        webView.clearHistory();
        webView.setVisibility(View.GONE);
        webView.removeAllViews();
        webView.destroyDrawingCache();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        // Detaching from the parent before destroy keeps the view hierarchy from holding on to a
        // destroyed WebView.
        if (webView.getParent() != null) ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        webView = null;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when there is none does the key fall through
        // to the default activity handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            showProgress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, and resumeTimers
        // in onResume undoes it.
        MethodInvoker.invokeNoArg(webView, "onPause");
        webView.pauseTimers();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        MethodInvoker.invokeNoArg(webView, "onResume");
        webView.resumeTimers();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the back/forward list in the same bundle that onCreate later passes to
        // restoreState.
        webView.saveState(outState);
    }

    /**
     * Reports page load errors to analytics and sends links with non-web schemes to other apps.
     */
    private class ChromeWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(
                WebView view, int errorCode, String description,
                String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Tracker tracker = Analytics.get(BrowserActivity.this);
            // The failing URL goes into visit variable slot 1, and the description plus the
            // publication id form the tracked path, e.g. description "net::ERR_FAILED" with id 7
            // gives warning/net::ERR_FAILED/7.
            tracker.setVisitVar(1, "failing_url", failingUrl);
            tracker.trackPageView("warning/" + description + "/" + publication.getId());
        }

        /*
         * (non-Javadoc)
         * @see
         * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit
         * .WebView, java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String scheme = null;

// Support for deep links (mailto, maps, etc)

            int n = url.indexOf(":");
            if (n != -1) scheme = url.substring(0, n);
            if (scheme == null || "http".equals(scheme) || "https".equals(scheme)) {
                showProgress();
                // Web links stay in this WebView with progress shown; the super call returns
                // false, which lets the WebView load the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
// no app can handle this link
                }
                // True is returned even when no app handled the link, so the WebView never tries
                // to load the unknown scheme itself.
                return true;
            }
        }
    }

    /**
     * Handles popup windows, JavaScript dialogs, load progress and HTML5 fullscreen content.
     * onShowCustomView saves orientation and system UI flags into fields that onHideCustomView
     * restores, so the two calls work as a pair.
     */
    private class FullscreenChromeClient extends WebChromeClient {
        private CustomViewCallback customViewCallback;
        /**
         * Non-null exactly between a successful onShowCustomView and the next onHideCustomView,
         * while the view is attached to the decor view.
         */
        private View customView;
        private int savedOrientation;
        private int savedSystemUiVisibility;

        @Override
        public boolean onCreateWindow(
                final WebView parentView, boolean isDialog,
                boolean isUserGesture, Message resultMsg) {
            // A popup is accepted when it comes from a user gesture or is not a dialog; a dialog
            // without a gesture returns false and is refused.
            if (isUserGesture || !isDialog) {
                // A temporary child WebView is handed back through the transport message, and its
                // client redirects its first navigation into the parent, so the popup's target
                // opens in the main view instead of a new window.
                WebView newWebView = new WebView(BrowserActivity.this);
                parentView.addView(newWebView);
                WebViewTransport transport = (WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
// Temporary webview: load its first url in the parent view and remove it
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        parentView.loadUrl(url);
                        view.stopLoading();
                        parentView.removeView(newWebView);
                        return true;
                    }
                });
                return true;
            }
            return false;
        }

        @Override
        public void onHideCustomView() {
            final Activity activity = BrowserActivity.this;
            if (activity.getWindow() != null) {
                // The decor view is cast to FrameLayout to match how onShowCustomView added the
                // custom view there.
                FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
                if (decorView != null) {
                    decorView.removeView(customView);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        decorView.setSystemUiVisibility(savedSystemUiVisibility);
                }
            }
            customView = null;
            // Restores the orientation requested before fullscreen and then tells the WebView the
            // custom view is gone; the callback is nulled so a second hide does not notify it
            // again.
            activity.setRequestedOrientation(savedOrientation);
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * android.webkit.WebChromeClient#onJsAlert(android.webkit.WebView,
         * java.lang.String, java.lang.String, android.webkit.JsResult)
         */
        @Override
        public boolean onJsAlert(WebView view, String msg, String alert, JsResult result) {
            System.err.println("**** FINISHING:" + BrowserActivity.this.isFinishing());
            // While the activity is finishing, the alert is cancelled instead of shown and the
            // WebView cache, including disk files, is cleared; otherwise the default handling
            // applies.
            if (BrowserActivity.this.isFinishing()) {
                result.cancel();
                webView.clearCache(true);
                return true;
            }
            return super.onJsAlert(view, msg, alert, result);
        }

        /*
         * (non-Javadoc)
         * @see
         * android.webkit.WebChromeClient#onJsConfirm(android.webkit.WebView,
         * java.lang.String, java.lang.String, android.webkit.JsResult)
         */
        @Override
        public boolean onJsConfirm(WebView view, String msg, String alert, JsResult result) {
            System.err.println("**** FINISHING:" + BrowserActivity.this.isFinishing());
            // Same finishing check as onJsAlert, applied to confirm dialogs.
            if (BrowserActivity.this.isFinishing()) {
                result.cancel();
                webView.clearCache(true);
                return true;
            }
            return super.onJsConfirm(view, msg, alert, result);
        }

        /*
         * (non-Javadoc)
         * @see
         * android.webkit.WebChromeClient#onJsPrompt(android.webkit.WebView,
         * java.lang.String, java.lang.String, java.lang.String,
         * android.webkit.JsPromptResult)
         */
        @Override
        public boolean onJsPrompt(WebView view, String msg, String alert, String def, JsPromptResult result) {
            System.err.println("**** FINISHING:" + BrowserActivity.this.isFinishing());
            // Same finishing check as onJsAlert, applied to prompt dialogs.
            if (BrowserActivity.this.isFinishing()) {
                result.cancel();
                webView.clearCache(true);
                return true;
            }
            return super.onJsPrompt(view, msg, alert, def, result);
        }

        /*
         * (non-Javadoc)
         * @see
         * android.webkit.WebChromeClient#onProgressChanged(android.webkit.WebView
         * , int)
         */
        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            super.onProgressChanged(webView, newProgress);
            // Progress drives the header bar directly, and at 100 the bar is hidden and the
            // refresh icon shown again.
            ProgressBar bar = findViewById(R.id.progressBar1);
            bar.setProgress(newProgress);
            if (newProgress == 100) {
                showRefreshButton();
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Activity activity = BrowserActivity.this;
            // A show request that arrives while a view is already fullscreen hides the current one
            // instead of stacking, and the new view is not shown.
            if (customView != null) {
                onHideCustomView();
                return;
            }
            customView = view;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // System UI flags and the requested orientation are saved before being
                // overwritten, so onHideCustomView can restore them.
                savedSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            }
            savedOrientation = activity.getRequestedOrientation();
            customViewCallback = callback;
            FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
            decorView.addView(customView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Immersive fullscreen: content is laid out behind hidden status and navigation
                // bars, and the stable-layout flag keeps it from resizing when the bars reappear.
                activity.getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                                View.SYSTEM_UI_FLAG_IMMERSIVE
                );
            }
            // Fullscreen content is forced to landscape until onHideCustomView restores the saved
            // orientation.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Used below Honeycomb: instead of showing video inside the app, it pulls the video URI out of
     * the shown view and hands it to an external player.
     */
    private class VideoChromeClient extends FullscreenChromeClient {
        /**
         * Kept in a field so the posted runnable can close the custom view after the external
         * player has been started.
         */
        public CustomViewCallback videoCallback;

        @Override
        public void onHideCustomView() {
            // Leaving the custom view is handled by reloading the page; the state saved by the
            // parent class is not used on this path.
            if (webView != null) webView.reload();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (view instanceof FrameLayout) {
                FrameLayout frame = (FrameLayout) view;
                videoCallback = callback;
                Uri videoUri = null;
                // First source for the URI: a focused VideoView, whose private mUri field is read
                // through reflection.
                if (frame.getFocusedChild() instanceof VideoView) {
                    VideoView video = (VideoView) frame.getFocusedChild();
                    try {
                        // Releases the media player once playback completes.
                        video.setOnCompletionListener(new OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        Field mUri = VideoView.class.getDeclaredField("mUri");
                        mUri.setAccessible(true);
                        videoUri = (Uri) mUri.get(video);
                    } catch (Exception e) {
                    }
                }
                try {
                    // Second source: the focused child read as an inner view of a platform
                    // fullscreen class, taking mUri from its enclosing instance's superclass;
                    // success replaces any earlier URI, and a failure keeps it.
                    Field outerField = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView")
                            .getDeclaredField("this$0");
                    outerField.setAccessible(true);
                    Object fullScreen = outerField.get(frame.getFocusedChild());
                    Field uriField = outerField.getType().getSuperclass().getDeclaredField("mUri");
                    uriField.setAccessible(true);
                    videoUri = (Uri) uriField.get(fullScreen);
                } catch (Exception e) {
                }
                try {
                    // With no URI found, no intent is started and the callback is not notified.
                    if (videoUri != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(videoUri, "video/*");
                        BrowserActivity.this.startActivity(intent);
                        // onCustomViewHidden is posted, so it runs on a later pass of the main
                        // looper after startActivity has returned.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                videoCallback.onCustomViewHidden();
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
