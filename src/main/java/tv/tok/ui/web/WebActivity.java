/*
 * Shows a URL from the launching intent inside a WebView, with a progress bar, the page title as
 * the activity title, and optional analytics events. onCreate reads the extras and starts loading.
 * The PageViewClient callbacks then record the current URL and start a 15-second timer. On the
 * first finished page they switch to a mode where further navigation leaves the app and a menu
 * entry opens the current URL in the default browser. The finished flag, set by either that first
 * finish or the timer, gates the back button.
 */
package tv.tok.ui.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.util.StringUtils;

public class WebActivity extends BaseActivity {
    private static final String TAG = AppConfig.logTag + ".WebActivity";
    /**
     * Static handler on the main looper, so the timeout runnable runs on the UI thread; onDestroy
     * removes any runnable still queued.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String url = null;
    /**
     * Set once by showProgressDialog; until then onBackPressed ignores the back key.
     */
    private boolean finished;
    private WebView webView;
    private ProgressBar progressBar;
    private View loaderView;
    /**
     * Guards onPageFinished so the browser menu and the analytics event happen only for the first
     * finished load.
     */
    private boolean pageLoaded;
    private String currentUrl;
    /**
     * Once true, shouldOverrideUrlLoading hands every further navigation to an external app
     * instead of the WebView.
     */
    private boolean browserChooserShown;
    private String analyticsCategory;
    private String analyticsActionLoaded;
    private String analyticsActionFailed;
    private String analyticsLabel;
    /**
     * Realtime of the first onPageStarted, 0 until then; later starts from redirects do not reset
     * it.
     */
    private long loadStartTime;
    private Runnable pendingTimeout;

    public WebActivity() {
        super(R.layout.toktv_activity_adweb);
    }

    /**
     * Shows no dialog: the first call marks the activity finished and enables the home-up button,
     * and later calls do nothing. It is called by the 15-second timeout and by showOpenInBrowser.
     */
    private void showProgressDialog() {
        if(!finished) {
            finished = true;
            setHomeUpEnabled(true);
        }
    }

    private void showOpenInBrowser() {
        showProgressDialog();
        browserChooserShown = true;
        loaderView.setVisibility(View.INVISIBLE);

        if(!StringUtils.isEmpty(currentUrl)) {
            try {
                final Uri uri = Uri.parse(currentUrl);
                final Intent testIntent = new Intent(Intent.ACTION_VIEW, uri);
                // Resolves which app handles ACTION_VIEW for the current URL with
                // MATCH_DEFAULT_ONLY, and shows its label (or package name) in the menu entry; any
                // exception is logged and shown as a general error toast.
                final ResolveInfo ri = getPackageManager().resolveActivity(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
                final String packageName = ri.activityInfo.packageName;
                CharSequence label = getPackageManager().getApplicationLabel(ri.activityInfo.applicationInfo);
                if(label == null)
                    label = packageName;

                setMenuItems(new MenuEntry[] { new MenuEntry(R.drawable.toktv_action_launch, getString(R.string.toktv_launch_browser, label), true, new BackPressListener() {
                    @Override
                    public void onBackPressed2() {
                        try {
                            // Starts the resolved package's own launch intent with the URL set as
                            // data, rather than a generic view intent; failures are logged and
                            // toasted.
                            final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                            launchIntent.setData(uri);
                            startActivity(launchIntent);
                        } catch (Throwable e) {
                            Log.e(TAG, "error launching browser", e);
                            Toast.makeText(WebActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                        }
                    }
                }) });
            } catch(Throwable e) {
                Log.e(TAG, "error resolving browser", e);
                Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        // Each analytics extra is stored only when non-empty after normalize, so a missing one
        // leaves its field null and suppresses the matching event.
        String s = StringUtils.normalize(intent.getStringExtra("analytics_category"));
        if(!StringUtils.isEmpty(s))
            analyticsCategory = s;
        s = StringUtils.normalize(intent.getStringExtra("analytics_action_loaded"));
        if(!StringUtils.isEmpty(s))
            analyticsActionLoaded = s;
        s = StringUtils.normalize(intent.getStringExtra("analytics_action_failed"));
        if(!StringUtils.isEmpty(s))
            analyticsActionFailed = s;
        s = StringUtils.normalize(intent.getStringExtra("analytics_label"));
        if(!StringUtils.isEmpty(s))
            analyticsLabel = s;
        s = StringUtils.normalize(intent.getStringExtra("url"));
        if(!StringUtils.isEmpty(s))
            url = s;

        // The url extra is required; when it is missing or empty after normalize, the activity
        // shows an error and closes at once.
        if(StringUtils.isEmpty(url)) {
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Setup runs only when isRecreating() is false. The flags are reset here so that the first
        // onPageStarted and onPageFinished see a fresh load.
        if(!isRecreating()) {
            setHomeUpEnabled(false);
            setTitleRes(R.string.toktv_blank);
            pageLoaded = false;
            finished = false;
            browserChooserShown = false;
            loadStartTime = 0;

            webView = findViewById(R.id.toktv_webview);
            webView.setWebViewClient(new PageViewClient());
            webView.setWebChromeClient(new ProgressChromeClient());
            final WebSettings settings = webView.getSettings();
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAppCacheEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setGeolocationEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setJavaScriptEnabled(true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                settings.setMediaPlaybackRequiresUserGesture(false);

            progressBar = findViewById(R.id.toktv_webprogress);
            loaderView = findViewById(R.id.toktv_webloader);
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing the pending timeout keeps the runnable from calling into the activity after it
        // is destroyed.
        if(pendingTimeout != null)
            mainHandler.removeCallbacks(pendingTimeout);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // WebView resume and pause are forwarded only when not recreating, the same condition
        // under which onCreate built the WebView.
        if(isRecreating())
            return;

        if(webView != null)
            webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(isRecreating())
            return;

        if(webView != null)
            webView.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing until finished is true, that is, until the first page finishes or 15
        // seconds pass after loading starts.
        if(finished)
            finish();
    }

    private class ProgressChromeClient extends WebChromeClient {
        final WebActivity activity = WebActivity.this;

        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            activity.progressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(final WebView view, final String title) {
            super.onReceivedTitle(view, title);
            activity.setTitle(title);
        }

    }

    private class PageViewClient extends WebViewClient {
        final WebActivity activity = WebActivity.this;
        private boolean errorReceived = false;

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            AppConfig.logDebug(TAG, "shouldOverrideUrlLoading: " + url);

            // Before the first page finishes, redirects and clicks load inside the WebView.
            // Afterwards each URL goes to an ACTION_VIEW intent, and returning true stops the
            // WebView. If starting that fails, the exception is logged and the WebView falls back
            // to default handling.
            if(activity.browserChooserShown) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } catch(Throwable e) {
                    Log.e(TAG, "error resolving an app for handling URL: " + url, e);
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            AppConfig.logDebug(TAG, "onPageStarted: " + url);
            // currentUrl tracks the most recently started page; onReceivedError and
            // showOpenInBrowser both read it.
            activity.currentUrl = url;
            activity.progressBar.setProgress(0);
            activity.progressBar.setVisibility(View.VISIBLE);

            // Only the first start sets the clock and schedules the timer, so redirects neither
            // restart the measurement nor add timers. After 15 seconds the runnable calls
            // showProgressDialog whether or not the page has loaded.
            if(loadStartTime == 0) {
                loadStartTime = SystemClock.elapsedRealtime();
                if(pendingTimeout == null) {
                    pendingTimeout = new Runnable() {
                        @Override
                        public void run() {
                            activity.showProgressDialog();
                        }
                    };
                    mainHandler.postDelayed(pendingTimeout, DateUtils.SECOND_IN_MILLIS * 15);
                }
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            AppConfig.logDebug(TAG, "onPageFinished: " + url);

            activity.progressBar.setVisibility(View.INVISIBLE);

            // Runs once; later finishes only hide the progress bar. An event is sent only if the
            // category, the label and the matching action are all set. The loaded event carries
            // the duration: for example, a start at 1000 ms and a finish at 3400 ms reports 2400.
            if(!activity.pageLoaded) {
                activity.pageLoaded = true;
                activity.showOpenInBrowser();

                if(errorReceived) {
                    if(activity.analyticsCategory != null && activity.analyticsActionFailed != null && activity.analyticsLabel != null)
                        TokTvAnalyticsHelper.trackEvent(activity, activity.analyticsCategory, activity.analyticsActionFailed, activity.analyticsLabel, false);
                } else {
                    if(activity.analyticsCategory != null && activity.analyticsActionLoaded != null && activity.analyticsLabel != null)
                        TokTvAnalyticsHelper.trackEvent(activity, activity.analyticsCategory, activity.analyticsActionLoaded, activity.analyticsLabel,
                                SystemClock.elapsedRealtime() - loadStartTime, false);
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            // Unpacks the request-based error and delegates to the string overload, passing null
            // for a missing description or URL.
            onReceivedError(view, error.getErrorCode(), error.getDescription() != null ? error.getDescription().toString() : null, request.getUrl() != null ? request.getUrl().toString() : null);
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Errors for subresources or other URLs are ignored; only a failure of the page in
            // currentUrl makes the first finish report the failed action.
            if(failingUrl != null && failingUrl.equals(currentUrl)) {
                AppConfig.logDebug(TAG, "onReceivedError: " + errorCode + ", " + description + ", " + failingUrl);
                errorReceived = true;
            }
        }
    }

}
