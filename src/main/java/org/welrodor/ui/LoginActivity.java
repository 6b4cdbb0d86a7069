/*
 * Collects a server address, login, password and optional 2FA code, normalizes the address, stores
 * it in the shared Session and requests a token on a background thread; on success the token and
 * user id are saved and MainActivity replaces this screen. If Session already holds a login,
 * onCreate skips the form and goes straight on. A second tab loads the server's registration page
 * in an embedded WebView, and two buttons open RegisterActivity or an external browser instead.
 * The volatile destroyed flag lets the worker thread and queued UI updates drop their results once
 * the activity is gone.
 */
package org.welrodor.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.welrodor.R;
import org.welrodor.api.OvkApi;
import org.welrodor.api.Session;
import org.welrodor.settings.ThemedActivity;
import org.welrodor.settings.Themes;

/**
 * Login screen with an inline registration tab (webview) and an optional 2FA code field.
 */
public class LoginActivity extends ThemedActivity {

    private EditText etServer, etLogin, etPassword, etCode;
    private Button btnLogin;
    private ProgressBar progress;
    private TextView tvError, tvPassToggle, tv2faToggle, btnTabLogin, btnTabRegister;

    private LinearLayout loginForm, registerForm;

    private boolean codeVisible = false;
    /**
     * Holds only the latest login attempt; starting a new attempt interrupts the previous thread
     * if it is still alive.
     */
    private volatile Thread loginThread;
    /**
     * Written in onDestroy and read from the worker thread, hence volatile; callbacks that touch
     * views or Session check it first.
     */
    private volatile boolean destroyed;
    private WebView webReg;
    private ProgressBar regProgress;
    private TextView tvRegError;

    @Override protected void onCreate(Bundle savedInstanceState) {
        Themes.apply(this);
        super.onCreate(savedInstanceState);
        Session.get().load(this);
        // Returning right after goMain avoids inflating a layout and binding views for an activity
        // that is already finishing.
        if (Session.get().loggedIn()) { goMain(); return; }
        setContentView(R.layout.activity_login);

        etServer = findViewById(R.id.etServer);
        etLogin = findViewById(R.id.etLogin);
        etPassword = findViewById(R.id.etPassword);
        etCode = findViewById(R.id.etCode);
        btnLogin = findViewById(R.id.btnLogin);
        progress = findViewById(R.id.progress);
        tvError = findViewById(R.id.tvError);
        tvPassToggle = findViewById(R.id.tvPassToggle);
        tv2faToggle = findViewById(R.id.tv2faToggle);
        btnTabLogin = findViewById(R.id.btnTabLogin);
        btnTabRegister = findViewById(R.id.btnTabRegister);
        loginForm = findViewById(R.id.loginForm);
        registerForm = findViewById(R.id.registerForm);
        webReg = findViewById(R.id.webReg);
        regProgress = findViewById(R.id.regProgress);
        tvRegError = findViewById(R.id.tvRegError);

        if (etServer.getText().length() == 0) {
            String s = Session.get().server;
            etServer.setText(s != null ? s.replaceFirst("^https?://", "") : "openvk.org");
        }

        findViewById(R.id.chipOvkOrg).setOnClickListener(v -> etServer.setText("openvk.org"));
        findViewById(R.id.chipOvkXyz).setOnClickListener(v -> etServer.setText("openvk.xyz"));
        tvPassToggle.setOnClickListener(v -> togglePassword());
        tv2faToggle.setOnClickListener(v -> toggleCode());
        btnLogin.setOnClickListener(v -> login());

        btnTabLogin.setOnClickListener(v -> selectTab(true));
        btnTabRegister.setOnClickListener(v -> selectTab(false));

        findViewById(R.id.btnRegOpen).setOnClickListener(v -> openFullRegister());
        findViewById(R.id.btnRegBrowser).setOnClickListener(v -> openRegisterInBrowser());

        setupInlineReg();
    }

    private void togglePassword() {
        // The current transformation decides the state: SingleLineTransformationMethod means the
        // password is visible, so a click masks it; anything else, including the initial mask,
        // reveals it.
        boolean shown = etPassword.getTransformationMethod() instanceof SingleLineTransformationMethod;
        // Changing the transformation resets the cursor, so the selection start is saved here and
        // restored below; it is -1 with no selection, hence Math.max(0, pos), and any failure is
        // ignored.
        int pos = etPassword.getSelectionStart();
        if (shown) {
            etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            tvPassToggle.setText(R.string.login_show);
        } else {
            etPassword.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            tvPassToggle.setText(R.string.login_hide);
        }
        try { etPassword.setSelection(Math.max(0, pos)); } catch (Exception ignored) {}
    }

    private void toggleCode() {
        // codeVisible mirrors etCode's visibility; the 2FA path calls this only while it is false,
        // so that path only ever reveals the field.
        codeVisible = !codeVisible;
        etCode.setVisibility(codeVisible ? View.VISIBLE : View.GONE);
        if (codeVisible) etCode.requestFocus();
    }

    private void selectTab(boolean login) {
        loginForm.setVisibility(login ? View.VISIBLE : View.GONE);
        registerForm.setVisibility(login ? View.GONE : View.VISIBLE);
        btnTabLogin.setBackgroundResource(login ? R.drawable.bg_chip : 0);
        btnTabRegister.setBackgroundResource(login ? 0 : R.drawable.bg_chip);
        btnTabLogin.setTextColor(getColor(login ? R.color.blurple : R.color.text_muted));
        btnTabRegister.setTextColor(getColor(login ? R.color.text_muted : R.color.blurple));
        btnTabLogin.setTypeface(null, login ? Typeface.BOLD : Typeface.NORMAL);
        btnTabRegister.setTypeface(null, login ? Typeface.NORMAL : Typeface.BOLD);
        // Every switch to the registration tab reloads the page, so it follows whatever server
        // address is currently typed.
        if (!login) reloadInlineReg();
    }

    /** Normalizes input to scheme://host[:port]. Returns null if no host can be parsed. */
    private String normalizeServer(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "https://" + s;
        Uri u = Uri.parse(s);
        String host = u.getHost();
        if (host == null || host.isEmpty()) return null;
        StringBuilder out = new StringBuilder();
        out.append(u.getScheme() == null ? "https" : u.getScheme());
        out.append("://").append(host.toLowerCase());
        // getPort returns -1 when the input had no explicit port, so default ports are left out of
        // the result.
        if (u.getPort() != -1) out.append(':').append(u.getPort());
        return out.toString();
    }

    private String currentServerOrNull() {
        String server = normalizeServer(etServer.getText().toString());
        if (server == null) {
            showLoginError(getString(R.string.login_server) + ": bad address");
        }
        return server;
    }

    private void login() {
        String serverInput = etServer.getText().toString();
        String user = etLogin.getText().toString().trim();
        String pass = etPassword.getText().toString();
        String code = etCode.getText().toString().trim();

        // The password is not trimmed, so leading or trailing spaces stay part of it, while the
        // server and login are checked after trimming.
        if (serverInput.trim().isEmpty() || user.isEmpty() || pass.isEmpty()) {
            showLoginError(getString(R.string.login_username) + " / " + getString(R.string.login_password) + " / server?");
            return;
        }

        String server = normalizeServer(serverInput);
        if (server == null) {
            showLoginError("Некорректный адрес сервера");
            return;
        }
        // The server is saved before the token request, so the address persists even when login
        // fails; token and user id are written only by the worker on success.
        Session.get().server = server;
        Session.get().save(this);
        doLogin(server, user, pass, code);
    }

    private void doLogin(String server, String user, String pass, String code) {
        btnLogin.setEnabled(false); progress.setVisibility(View.VISIBLE); tvError.setVisibility(View.GONE); tvError.setText("");
        // The field is pointed at the new thread only after the older one, if still running, has
        // been interrupted.
        if (loginThread != null && loginThread.isAlive()) loginThread.interrupt();
        loginThread = new Thread(() -> {
            try {
                JSONObject resp = OvkApi.fetchToken(server, user, pass, code);
                String token = resp.optString("access_token");
                // optString returns an empty string for a missing key, so a response without a
                // token becomes an ApiException with code -1 and is mapped by its message.
                if (token == null || token.isEmpty()) throw new OvkApi.ApiException(-1, "сервер не вернул токен");
                // Checked before touching Session so a closed screen saves nothing.
                if (destroyed) return;
                Session s = Session.get();
                s.server = server; s.token = token; s.userId = resp.optLong("user_id");
                s.save(LoginActivity.this);
                runOnUiThread(this::goMain);
            } catch (OvkApi.ApiException e) {
                if (destroyed) return;
                String msg = mapApiError(e);
                // The code field is revealed when the code is 1000 or higher, or when the message
                // contains "validation".
                if (e.code >= 1000 || (e.getMessage() != null && e.getMessage().toLowerCase().contains("validation"))) {
                    // Posted to the UI thread because toggleCode changes views, and guarded
                    // because toggleCode flips the state rather than setting it.
                    runOnUiThread(() -> { if (!codeVisible) toggleCode(); });
                }
                // showLoginError posts to the UI thread itself, so it can be called directly from
                // this worker.
                showLoginError(msg);
            } catch (Exception e) {
                if (destroyed) return;
                // Any non-API failure, such as a network or parsing exception, gets one generic
                // no-connection message.
                showLoginError("Нет связи с сервером. Проверь адрес и соединение.");
            }
        });
        loginThread.start();
    }

    private String mapApiError(OvkApi.ApiException e) {
        // Checks run in order: code 28, then codes from 1000 up, then keywords in the message; for
        // example code 5 with "Invalid username" maps to the wrong-credentials text, a message
        // containing "code" maps to the 2FA text, and anything else is shown cut to 200
        // characters.
        if (e.code == 28) return "Неверный логин или пароль";
        if (e.code >= 1000) return "Нужен код 2FA";
        String m = e.getMessage();
        if (m == null || m.isEmpty()) return "Ошибка входа";
        String low = m.toLowerCase();
        if (low.contains("invalid_grant") || low.contains("invalid client") || low.contains("username") || low.contains("password"))
            return "Неверный логин или пароль";
        if (low.contains("need_validation") || low.contains("validation") || low.contains("2fa") || low.contains("code"))
            return "Нужен код 2FA";
        return m.length() > 200 ? m.substring(0, 200) : m;
    }

    private void showLoginError(String msg) {
        runOnUiThread(() -> {
            // Checked again inside the posted runnable because the activity may be destroyed
            // between posting and running.
            if (destroyed) return;
            btnLogin.setEnabled(true); progress.setVisibility(View.GONE); tvError.setText(msg); tvError.setVisibility(View.VISIBLE);
        });
    }

    private void goMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the login screen from the back stack, so Back from the main screen
        // does not return here.
        finish();
    }

    @Override protected void onDestroy() {
        destroyed = true;
        if (loginThread != null) loginThread.interrupt();
        if (webReg != null) {
            // The WebView is stopped, blanked, cleared, detached from its parent and destroyed in
            // that order; any failure is ignored and the field is nulled either way.
            try { webReg.stopLoading(); webReg.loadDataWithBaseURL(null, "", "text/html", "utf-8", null); webReg.clearHistory();
                ((ViewGroup) webReg.getParent()).removeView(webReg); webReg.destroy(); } catch (Exception ignored) {}
            webReg = null;
        }
        super.onDestroy();
    }

    // ---- registration webview ----
    private void setupInlineReg() {
        webReg.getSettings().setJavaScriptEnabled(true);
        webReg.getSettings().setDomStorageEnabled(true);
        webReg.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new page load hides an error left over from a previous load.
                regProgress.setVisibility(View.VISIBLE); tvRegError.setVisibility(View.GONE);
            }
            @Override public void onPageFinished(WebView view, String url) { regProgress.setVisibility(View.GONE); }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the error text; failed images, scripts and other
                // sub-resources are ignored.
                if (request != null && request.isForMainFrame()) {
                    regProgress.setVisibility(View.GONE);
                    tvRegError.setText(R.string.login_reg_failed); tvRegError.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /** Loads the server's /reg page into the inline webview. */
    private void reloadInlineReg() {
        String server = normalizeServer(etServer.getText().toString());
        // When the typed address cannot be parsed, a fixed default server is used instead of
        // showing an error.
        if (server == null) server = "https://openvk.org";
        tvRegError.setVisibility(View.GONE);
        regProgress.setVisibility(View.VISIBLE);
        try { webReg.loadUrl(server + "/reg"); }
        catch (Exception e) { regProgress.setVisibility(View.GONE); tvRegError.setText(R.string.login_reg_failed); tvRegError.setVisibility(View.VISIBLE); }
    }

    private void openFullRegister() {
        String server = normalizeServer(etServer.getText().toString());
        if (server == null) server = "https://openvk.org";
        // The chosen server is persisted and also passed to RegisterActivity as the "server"
        // extra.
        Session.get().server = server;
        Session.get().save(this);
        Intent i = new Intent(this, RegisterActivity.class);
        i.putExtra("server", server);
        startActivity(i);
    }

    private void openRegisterInBrowser() {
        String server = normalizeServer(etServer.getText().toString());
        if (server == null) server = "https://openvk.org";
        // If no app can open the link, the exception is swallowed and the tap does nothing.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(server + "/reg"))); } catch (Exception ignored) {}
    }
}
