package org.welrodor.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.welrodor.AppTest;
import org.welrodor.R;
import org.welrodor.api.Session;
import org.welrodor.model.Track;
import org.welrodor.player.Player;
import org.welrodor.settings.SettingsActivity;
import org.welrodor.ui.LoginActivity;
import org.welrodor.ui.MainActivity;
import org.welrodor.ui.feed.FeedFragment;
import org.welrodor.ui.friends.FriendsFragment;
import org.welrodor.ui.groups.GroupsActivity;
import org.welrodor.ui.msg.ChatsFragment;
import org.welrodor.ui.music.MusicFragment;
import org.welrodor.ui.music.PlayerActivity;
import org.welrodor.ui.profile.ProfileActivity;
import org.welrodor.ui.video.VideosActivity;

/** J4: MainActivity after sign-in: drawer, header user, composer, mini player. */
public class MainScreenTest extends AppTest {

    @Test public void drawerSwitchesTabsAndOpensScreens() throws Exception {
        signIn("anna", "anna123");
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        TextView title = a.findViewById(R.id.tvTitle);
        View compose = a.findViewById(R.id.btnCompose);
        idleUntil(() -> tab(a) instanceof FeedFragment);
        assertEquals("Лента", title.getText().toString());
        assertEquals(View.VISIBLE, compose.getVisibility());

        DrawerLayout drawer = a.findViewById(R.id.drawer);
        a.findViewById(R.id.btnMenu).performClick();
        // The slide advances on draw, which Robolectric does not run: step it by hand.
        for (int i = 0; i < 3; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); drawer.computeScroll(); }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        Object[][] rows = {{R.id.drRowFriends, FriendsFragment.class, "Друзья"}, {R.id.drRowChats, ChatsFragment.class, "Сообщения"},
                {R.id.drRowMusic, MusicFragment.class, "Музыка"}, {R.id.drRowFeed, FeedFragment.class, "Лента"}};
        for (Object[] r : rows) {
            a.findViewById((Integer) r[0]).performClick();
            idleUntil(() -> ((Class<?>) r[1]).isInstance(tab(a)));
            assertEquals(r[2], title.getText().toString());
            assertEquals(r[1] == FeedFragment.class ? View.VISIBLE : View.GONE, compose.getVisibility());
        }

        Object[][] opens = {{R.id.drRowGroups, GroupsActivity.class}, {R.id.drRowVideos, VideosActivity.class},
                {R.id.drRowSettings, SettingsActivity.class}, {R.id.drawerProfile, ProfileActivity.class}};
        for (Object[] o : opens) {
            a.findViewById((Integer) o[0]).performClick();
            assertEquals(((Class<?>) o[1]).getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // The header: name and avatar from users.get, kept in Session; it opened the own profile above.
        TextView name = a.findViewById(R.id.drName);
        ImageView avatar = a.findViewById(R.id.drAvatar);
        idleUntil(() -> name.getText().toString().equals("Анна Смирнова") && avatar.getDrawable() instanceof BitmapDrawable);
        assertEquals(server.url() + "/img/u1.png", Session.get().avatar);
        assertEquals("Анна Смирнова", app.getSharedPreferences("welrodor", 0).getString("first_name", "")
                + " " + app.getSharedPreferences("welrodor", 0).getString("last_name", ""));
        a.findViewById(R.id.drawerProfile).performClick();
        assertEquals(1, shadowOf(a).getNextStartedActivity().getLongExtra("user_id", 0));

        compose.performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().contains("Опубликовать"));
    }

    @Test public void miniPlayerShowsPlaysSkipsOpensPlayer() throws Exception {
        signIn("anna", "anna123");
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        View mini = a.findViewById(R.id.miniPlayer);
        assertEquals(View.GONE, mini.getVisibility());
        JSONArray items = api("audio.get").getJSONArray("items");
        List<Track> q = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            Track t = Track.parse(items.getJSONObject(i));
            if (t.url != null) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(t.url), new ShadowMediaPlayer.MediaInfo(60_000, 0));
            q.add(t);
        }
        Player.get().play(q, 0);
        idleUntil(() -> mini.getVisibility() == View.VISIBLE);
        TextView title = a.findViewById(R.id.miniTitle), artist = a.findViewById(R.id.miniArtist);
        ImageView play = a.findViewById(R.id.miniPlay);
        assertEquals("Тихий вечер", title.getText().toString());
        assertEquals("Ансамбль Ветер", artist.getText().toString());
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

        play.performClick();
        assertFalse(Player.get().isPlaying());
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertTrue(Player.get().isPlaying());

        a.findViewById(R.id.miniNext).performClick();
        idleUntil(() -> title.getText().toString().equals("Дорога"));
        assertEquals("Северные огни", artist.getText().toString());

        mini.performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void signedOutGoesToLogin() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    private static Fragment tab(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
