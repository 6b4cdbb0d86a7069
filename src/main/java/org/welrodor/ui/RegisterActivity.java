/*
 * Loads the server's registration page in a WebView, with JavaScript and DOM storage on. The
 * server comes from the intent extra, or from the session when there is none. A progress bar shows
 * while pages load, and an error text appears when the main page fails. The WebView is stopped and
 * destroyed together with the activity.
 */
package org.welrodor.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.welrodor.R;
import org.welrodor.api.Session;
import org.welrodor.settings.ThemedActivity;
import org.welrodor.settings.Themes;

/** Полноэкранная регистрация: страница {server}/reg в webview. */
public class RegisterActivity extends ThemedActivity {

    private WebView web;

    @Override protected void onCreate(Bundle b) {
        Themes.apply(this);
        super.onCreate(b);
        setContentView(R.layout.activity_register);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        web = findViewById(R.id.webView);
        ProgressBar progress = findViewById(R.id.regProgressFull);
        TextView tvError = findViewById(R.id.tvRegFullError);
        String server = getIntent().getStringExtra("server");
        if (server == null) server = Session.get().server;

        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE); tvError.setVisibility(View.GONE);
            }
            @Override public void onPageFinished(WebView view, String url) { progress.setVisibility(View.GONE); }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Ошибку показываем только для главной страницы.
                if (request != null && request.isForMainFrame()) {
                    progress.setVisibility(View.GONE); tvError.setVisibility(View.VISIBLE);
                }
            }
        });
        // Shown before loadUrl as well, to cover the time until onPageStarted fires.
        progress.setVisibility(View.VISIBLE);
        web.loadUrl(server + "/reg");
    }

    @Override protected void onDestroy() {
        // Loading stops before destroy, and the field is cleared so the destroyed view is not
        // touched again.
        if (web != null) { web.stopLoading(); web.destroy(); web = null; }
        super.onDestroy();
    }
}
