/*
 * Shows a full-screen message in a WebView, either HTML content or a URL chosen by the type extra,
 * and lets the user leave only through its button. Type and content come from the saved state when
 * the activity is recreated, otherwise from the launching intent. They are saved again in
 * onSaveInstanceState so a restart reloads the same message. Page loads toggle a loader view, and
 * market links are handed to another app or rewritten to a web store page.
 */
package tv.tok;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import tv.tok.util.StringUtils;

public class TokTvMessageActivity extends BaseActivity {

    private String messageType;
    private String messageContent;

    public TokTvMessageActivity() {
        super(R.layout.toktv_activity_message);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the intent so the shown message stays the same across
        // recreation.
        if (savedInstanceState != null) {
            messageType = savedInstanceState.getString("type");
            messageContent = savedInstanceState.getString("message");
        } else {
            messageType = getIntent().getStringExtra("type");
            messageContent = getIntent().getStringExtra("message");
        }
        // When isRecreating() reports true the fields are still restored, but no view setup or
        // loading happens.
        if (isRecreating()) {
            return;
        }
        final View loader = findViewById(R.id.toktv_loader);
        final WebView webView = (WebView) findViewById(R.id.toktv_webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loader.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loader.setVisibility(View.INVISIBLE);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the market scheme is intercepted; returning false lets the WebView load
                // every other URL itself.
                if (Uri.parse(url).getScheme().equals("market")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        // The view's Context is cast to Activity to start the intent.
                        Activity host = (Activity) view.getContext();
                        host.startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        // No app handles market links: fall back to the web store page.
                        Uri uri = Uri.parse(url);
                        // A link with host details and query id=x becomes the store apps path
                        // followed by details?id=x, loaded in this same WebView.
                        view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
                        return true;
                    }
                }
                return false;
            }
        });
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Any other type, or a null one, leaves the WebView empty; inline content is converted by
        // StringUtils.toHtml before loading.
        if ("inline".equals(messageType)) {
            webView.loadData(StringUtils.toHtml(messageContent), "text/html", "UTF-8");
        } else if ("url".equals(messageType)) {
            webView.loadUrl(messageContent);
        }
        final Button button = (Button) findViewById(R.id.toktv_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is the only way out, since back presses are ignored below.
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("type", messageType);
        outState.putString("message", messageContent);
    }
}
