/*
 * Hosts the signed-in home screen. After the theme and the session are loaded, a user who is not
 * logged in is sent to LoginActivity. Otherwise a drawer swaps four tab fragments into one
 * container and opens other screens as activities. The tab index survives recreation through the
 * saved state, while the fragment manager restores the fragment itself. A users.get request
 * refreshes the drawer's name and avatar and saves them to the session. A mini player follows the
 * shared Player through a listener that is registered only between onResume and onPause.
 */
package org.welrodor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welrodor.R;
import org.welrodor.api.OvkApi;
import org.welrodor.api.Session;
import org.welrodor.img.ImageLoader;
import org.welrodor.model.Track;
import org.welrodor.model.User;
import org.welrodor.player.Player;
import org.welrodor.settings.SettingsActivity;
import org.welrodor.settings.ThemedActivity;
import org.welrodor.settings.Themes;
import org.welrodor.ui.feed.FeedFragment;
import org.welrodor.ui.friends.FriendsFragment;
import org.welrodor.ui.groups.GroupsActivity;
import org.welrodor.ui.msg.ChatsFragment;
import org.welrodor.ui.music.MusicFragment;
import org.welrodor.ui.music.PlayerActivity;
import org.welrodor.ui.profile.ProfileActivity;
import org.welrodor.ui.video.VideosActivity;

/** Главный экран: боковое меню, вкладки (лента, друзья, чаты, музыка) и мини-плеер. */
public class MainActivity extends ThemedActivity {

    /**
     * Indexed by tab number 0 to 3, the same numbers showTab uses for feed, friends, chats and
     * music.
     */
    private static final int[] TITLES = {R.string.feed_title, R.string.friends_title,
            R.string.chats_title, R.string.music_title};

    private DrawerLayout drawer;
    private TextView tvTitle, miniTitle, miniArtist;
    private View btnCompose, miniPlayer;
    private ImageView miniPlay;
    /**
     * -1 until the first showTab, so showTab(0) is never skipped as the tab already shown.
     */
    private int tab = -1;

    private final Player.Listener playerListener = new Player.Listener() {
        // runOnUiThread runs at once when called on the main thread and posts otherwise.
        @Override public void onTrackChanged(Track t) { runOnUiThread(MainActivity.this::updateMini); }
        @Override public void onPlayStateChanged()    { runOnUiThread(MainActivity.this::updateMini); }
    };

    @Override protected void onCreate(Bundle b) {
        Themes.apply(this);
        super.onCreate(b);
        // The session is loaded here, before loggedIn reads it.
        Session.get().load(this);
        // Без токена — на экран входа.
        if (!Session.get().loggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            // finish takes this activity off the stack, and the return skips all view setup.
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        drawer = findViewById(R.id.drawer);
        tvTitle = findViewById(R.id.tvTitle);
        btnCompose = findViewById(R.id.btnCompose);
        miniPlayer = findViewById(R.id.miniPlayer);
        miniTitle = findViewById(R.id.miniTitle);
        miniArtist = findViewById(R.id.miniArtist);
        miniPlay = findViewById(R.id.miniPlay);

        findViewById(R.id.btnMenu).setOnClickListener(v -> drawer.openDrawer(GravityCompat.START));
        // Only the feed fragment handles compose; on other tabs the button is hidden and a click
        // does nothing.
        btnCompose.setOnClickListener(v -> {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
            if (f instanceof FeedFragment) ((FeedFragment) f).composePost();
        });

        findViewById(R.id.drRowFeed).setOnClickListener(v -> showTab(0));
        findViewById(R.id.drRowFriends).setOnClickListener(v -> showTab(1));
        findViewById(R.id.drRowChats).setOnClickListener(v -> showTab(2));
        findViewById(R.id.drRowMusic).setOnClickListener(v -> showTab(3));
        findViewById(R.id.drRowGroups).setOnClickListener(v -> open(new Intent(this, GroupsActivity.class)));
        findViewById(R.id.drRowVideos).setOnClickListener(v -> open(new Intent(this, VideosActivity.class)));
        findViewById(R.id.drRowSettings).setOnClickListener(v -> open(new Intent(this, SettingsActivity.class)));
        // Opens the user's own profile, with the session's user id as the user_id extra.
        findViewById(R.id.drawerProfile).setOnClickListener(v ->
                open(new Intent(this, ProfileActivity.class).putExtra("user_id", Session.get().userId)));

        String ver = "";
        // If the lookup fails the version stays empty, and the label shows the app name with a
        // trailing space.
        try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
        ((TextView) findViewById(R.id.drVersion)).setText(getString(R.string.app_name) + " " + ver);

        miniPlayer.setOnClickListener(v -> startActivity(new Intent(this, PlayerActivity.class)));
        miniPlay.setOnClickListener(v -> Player.get().toggle());
        findViewById(R.id.miniNext).setOnClickListener(v -> Player.get().next());

        // После пересоздания фрагмент восстанавливает FragmentManager, здесь только вкладка.
        if (b == null) showTab(0);
        else setTab(b.getInt("tab", 0));
        // The cached name and avatar show first, then loadUser refreshes them from the server.
        bindUser();
        loadUser();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("tab", tab);
    }

    @Override protected void onResume() {
        super.onResume();
        Player.get().addListener(playerListener);
        updateMini();
    }

    @Override protected void onPause() {
        super.onPause();
        Player.get().removeListener(playerListener);
    }

    private void showTab(int t) {
        drawer.closeDrawers();
        // Choosing the current tab only closes the drawer and keeps the fragment with its state.
        if (t == tab) return;
        // Any index other than 0, 1 or 2 maps to MusicFragment.
        Fragment f = t == 0 ? new FeedFragment() : t == 1 ? new FriendsFragment()
                : t == 2 ? new ChatsFragment() : new MusicFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commit();
        setTab(t);
    }

    private void setTab(int t) {
        tab = t;
        tvTitle.setText(TITLES[t]);
        // Кнопка новой записи есть только в ленте.
        btnCompose.setVisibility(t == 0 ? View.VISIBLE : View.GONE);
    }

    private void open(Intent i) {
        drawer.closeDrawers();
        startActivity(i);
    }

    private void bindUser() {
        Session s = Session.get();
        // An empty full name shows as id plus the number, e.g. id42.
        String name = s.fullName();
        ((TextView) findViewById(R.id.drName)).setText(name.isEmpty() ? "id" + s.userId : name);
        ImageLoader.load(s.avatar, findViewById(R.id.drAvatar), R.drawable.ic_profile_muted);
    }

    /** users.get для своего id: имя и аватар в Session. */
    private void loadUser() {
        Map<String, String> p = new HashMap<>();
        p.put("user_ids", String.valueOf(Session.get().userId));
        p.put("fields", "photo_100,photo_200");
        OvkApi.call("users.get", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject r) {
                JSONArray items = r.optJSONArray("items");
                JSONObject o = items != null ? items.optJSONObject(0) : null;
                // The activity may finish while the request runs; in that case the session is not
                // updated either.
                if (o == null || isFinishing() || isDestroyed()) return;
                User u = User.parse(o);
                Session s = Session.get();
                s.firstName = u.firstName; s.lastName = u.lastName; s.avatar = u.avatar;
                // Saved so the next launch shows the fresh name and avatar before this request
                // completes.
                s.save(MainActivity.this);
                bindUser();
            }
            // Failures are ignored, and the drawer keeps its cached values.
            @Override public void onFailure(Exception e) { }
        });
    }

    private void updateMini() {
        // A listener call posted before onPause can still arrive after the activity is finishing
        // or destroyed.
        if (isFinishing() || isDestroyed()) return;
        Player p = Player.get();
        Track t = p.current();
        // Ничего не играет — мини-плеер скрыт.
        miniPlayer.setVisibility(t == null ? View.GONE : View.VISIBLE);
        if (t == null) return;
        // An empty title falls back to a placeholder label; the artist is shown as it is.
        miniTitle.setText(t.title.isEmpty() ? "Без названия" : t.title);
        miniArtist.setText(t.artist);
        miniPlay.setImageResource(p.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
    }
}
