package org.welrodor.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.welrodor.AppTest;
import org.welrodor.R;
import org.welrodor.api.Session;
import org.welrodor.ui.LoginActivity;
import org.welrodor.ui.MainActivity;
import org.welrodor.ui.RegisterActivity;

/** J2 (sign in) and J3 (register) from LoginActivity against the stand-in. */
public class LoginTest extends AppTest {

    @Test public void signInSavesSessionAndOpensMain() throws Exception {
        LoginActivity a = send(Robolectric.setupActivity(LoginActivity.class), server.url(), "anna", "anna123");
        assertMainStarted(a);
        Session s = Session.get();
        assertEquals(1, s.userId);
        assertEquals(server.url(), s.server);
        // Saved: a fresh load from the preferences gives the same account, and the token works.
        s.token = null; s.userId = 0;
        s.load(app);
        assertEquals(1, s.userId);
        assertEquals("Анна", api("users.get").getJSONArray("items").getJSONObject(0).getString("first_name"));
    }

    @Test public void signInErrors() {
        LoginActivity a = send(Robolectric.setupActivity(LoginActivity.class), server.url(), "anna", "nope");
        TextView err = a.findViewById(R.id.tvError);
        idleUntil(() -> err.getVisibility() == View.VISIBLE);
        assertEquals("Неверный логин или пароль", err.getText().toString());
        assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
        assertFalse(Session.get().loggedIn());
        assertNull(shadowOf(a).getNextStartedActivity());

        for (String[] in : new String[][] {{" ", "anna", "anna123"}, {server.url(), "", "anna123"}, {server.url(), "anna", ""}}) {
            err.setText("");
            send(a, in[0], in[1], in[2]);
            assertEquals("Логин / Пароль / server?", err.getText().toString());
        }
        send(a, "http://", "anna", "anna123");
        assertEquals("Некорректный адрес сервера", err.getText().toString());
        // No server at the address: the connection message.
        server.stop();
        send(a, server.url(), "anna", "anna123");
        idleUntil(() -> err.getText().toString().startsWith("Нет связи с сервером"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void twoFactorRevealsCodeThenSignsIn() {
        LoginActivity a = send(Robolectric.setupActivity(LoginActivity.class), server.url(), "vera", "vera123");
        EditText code = a.findViewById(R.id.etCode);
        TextView err = a.findViewById(R.id.tvError);
        idleUntil(() -> err.getVisibility() == View.VISIBLE);
        assertEquals("Нужен код 2FA", err.getText().toString());
        assertEquals(View.VISIBLE, code.getVisibility());
        assertFalse(Session.get().loggedIn());
        code.setText("123456");
        a.findViewById(R.id.btnLogin).performClick();
        assertMainStarted(a);
        assertEquals(3, Session.get().userId);
    }

    @Test public void savedSessionSkipsToMain() throws Exception {
        signIn("anna", "anna123");
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test public void registerInlineFullAndBrowser() {
        String reg = server.url() + "/reg";
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) a.findViewById(R.id.etServer)).setText(server.url());
        a.findViewById(R.id.btnTabRegister).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.registerForm).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.loginForm).getVisibility());
        assertEquals(reg, shadowOf((WebView) a.findViewById(R.id.webReg)).getLastLoadedUrl());

        a.findViewById(R.id.btnRegOpen).performClick();
        Intent full = shadowOf(a).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), full.getComponent().getClassName());
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, full).setup().get();
        WebView web = r.findViewById(R.id.webView);
        assertEquals(reg, shadowOf(web).getLastLoadedUrl());
        View progress = r.findViewById(R.id.regProgressFull), error = r.findViewById(R.id.tvRegFullError);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebViewClient().onReceivedError(web, mainFrame(reg), null);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, error.getVisibility());
        r.findViewById(R.id.btnBack).performClick();
        assertTrue(r.isFinishing());

        a.findViewById(R.id.btnRegBrowser).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(reg, view.getDataString());
    }

    private static LoginActivity send(LoginActivity a, String server, String login, String pass) {
        ((EditText) a.findViewById(R.id.etServer)).setText(server);
        ((EditText) a.findViewById(R.id.etLogin)).setText(login);
        ((EditText) a.findViewById(R.id.etPassword)).setText(pass);
        a.findViewById(R.id.btnLogin).performClick();
        return a;
    }

    private static void assertMainStarted(LoginActivity a) {
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Session.get().loggedIn());
        assertTrue(a.isFinishing());
    }

    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
