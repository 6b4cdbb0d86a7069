/*
 * Tests music playback through the UI and the shared Player: the music tab, the player screen and
 * lyrics. Before each test, setup makes every media source report 60 000 ms with no preparation
 * delay and signs in as anna, so waits on p.duration() == 60_000 mark the current track as
 * prepared. Tapping tracks fills Player.get() with a queue and starts PlayerService; the test
 * builds that service from the started intent to read its foreground notification. Row icons, the
 * position label and toasts show the player state; ShadowToast gives the latest notice. Search is
 * checked against its typing delay on the main looper clock.
 */
package org.welrodor.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.welrodor.social.FriendsGiftsTest.laidOut;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.welrodor.AppTest;
import org.welrodor.R;
import org.welrodor.model.Track;
import org.welrodor.player.Player;
import org.welrodor.player.PlayerService;
import org.welrodor.settings.Settings;
import org.welrodor.ui.MainActivity;
import org.welrodor.ui.music.PlayerActivity;
import org.welrodor.ui.music.PlaylistActivity;

public class MusicTest extends AppTest {
    /**
     * The signed-in user's four tracks in list order; index 2 has no URL.
     */
    private static final List<String> MINE = Arrays.asList("Тихий вечер", "Дорога", "Недоступная", "Утро");

    @Before public void media() throws Exception {
        // MediaInfo(duration, preparationDelay): 60 s long and ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        signIn("anna", "anna123");
    }

    static List<String> titles(RecyclerView rv) {
        laidOut(rv);
        // Reads tvTitle of every adapter item, after the list has been laid out so each row has a
        // view.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            out.add(((TextView) row(rv, i).findViewById(R.id.tvTitle)).getText().toString());
        return out;
    }

    static View row(RecyclerView rv, int i) { return laidOut(rv).findViewHolderForAdapterPosition(i).itemView; }

    /**
     * The drawable's source resource, so icons compare as R.drawable ids.
     */
    static int icon(ImageView v) { return shadowOf(v.getDrawable()).getCreatedFromResId(); }

    static String text(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test public void musicTab() throws Exception {
        Application ctx = (Application) app;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.drRowMusic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View v = a.getSupportFragmentManager().findFragmentById(R.id.container).requireView();
        RecyclerView rv = v.findViewById(R.id.list);
        // Tracks load in the background, so the titles are polled until they match.
        idleUntil(() -> titles(rv).equals(MINE));
        assertEquals("4", ((TextView) v.findViewById(R.id.tvCount)).getText().toString());

        // a track without url: the notice, nothing plays
        row(rv, 2).performClick();
        assertEquals("Аудио недоступно на этом инстансе", ShadowToast.getTextOfLatestToast());
        assertNull(Player.get().current());
        // No start of the service is recorded, as well as no current track.
        assertNull(shadowOf(ctx).getNextStartedService());

        // a track plays the list from it, with the service in the foreground
        row(rv, 1).performClick();
        Player p = Player.get();
        assertEquals(2, p.current().id);
        assertEquals(1, p.index());
        // The whole list of 4 is queued and playback starts at the tapped index 1, track id 2.
        assertEquals(4, p.queueSize());
        Intent si = shadowOf(ctx).getNextStartedService();
        assertEquals(PlayerService.class.getName(), si.getComponent().getClassName());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                ctx.getPackageManager().getServiceInfo(si.getComponent(), 0).getForegroundServiceType());
        // startCommand runs the service so it posts its foreground notification, titled "artist —
        // title".
        PlayerService s = Robolectric.buildService(PlayerService.class, si).create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Северные огни — Дорога", shadowOf(n).getContentTitle().toString());
        idleUntil(() -> p.duration() == 60_000);
        // Only the playing row shows the pause icon; the others show play.
        assertEquals(R.drawable.ic_pause, icon(row(rv, 1).findViewById(R.id.cover)));
        assertEquals(R.drawable.ic_play, icon(row(rv, 0).findViewById(R.id.cover)));

        // the current track again: pause, then resume
        row(rv, 1).performClick();
        assertFalse(p.isPlaying());
        assertEquals(R.drawable.ic_play, icon(row(rv, 1).findViewById(R.id.cover)));
        row(rv, 1).performClick();
        assertTrue(p.isPlaying());
        assertEquals(2, p.current().id);

        // search: only the text left when typing stops is searched
        EditText et = v.findViewById(R.id.etSearch);
        et.setText("в");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        et.setText("ветер");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(300);
        // 300 ms after the last edit the list still shows all four tracks: the earlier "в" was
        // never searched and "ветер" not yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MINE, titles(rv));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Another 300 ms of looper time lets the search for "ветер" run, giving two results.
        idleUntil(() -> titles(rv).equals(Arrays.asList("Тихий вечер", "Полдень")));
        assertEquals("2", ((TextView) v.findViewById(R.id.tvCount)).getText().toString());

        // playlists -> PlaylistActivity -> a track plays that playlist
        v.findViewById(R.id.tabPlaylists).performClick();
        idleUntil(() -> titles(rv).equals(Arrays.asList("Вечерний плейлист", "Разное")));
        row(rv, 0).performClick();
        // The playlist screen is built from the intent the tab's row tap started.
        PlaylistActivity pa = Robolectric.buildActivity(PlaylistActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("Вечерний плейлист", text(pa, R.id.tvTitle));
        RecyclerView prv = pa.findViewById(R.id.list);
        idleUntil(() -> titles(prv).equals(Arrays.asList("Тихий вечер", "Дорога")));
        row(prv, 0).performClick();
        assertEquals(1, p.current().id);
        // Playing from the playlist replaces the queue with its two tracks and starts at track id
        // 1.
        assertEquals(2, p.queueSize());
        assertNotNull(shadowOf(ctx).getNextStartedService());
        // the notification follows the track; past the queue's end the service stops itself
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notification id 1 carries the current track's title.
        assertEquals("Ансамбль Ветер — Тихий вечер", shadowOf(shadowOf(nm).getNotification(1)).getContentTitle().toString());
        p.next();
        p.next();
        // From index 0 of 2, the first next goes to the last track and the second runs past the
        // end, leaving no current track.
        assertNull(p.current());
        // The service built earlier stops itself once the queue has ended.
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void playerScreen() throws Exception {
        JSONArray items = api("audio.get").getJSONArray("items");
        List<Track> q = new ArrayList<>();
        // The queue is parsed from the same audio.get answer the music tab uses.
        for (int i = 0; i < items.length(); i++) q.add(Track.parse(items.getJSONObject(i)));
        Player p = Player.get();
        p.play(q, 0);
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        idleUntil(() -> p.duration() == 60_000);
        assertEquals("Тихий вечер", text(a, R.id.tvTitle));
        assertEquals("Ансамбль Ветер", text(a, R.id.tvArtist));
        // Position label is one-based: index 0 of 4 reads "1 / 4".
        assertEquals("1 / 4", text(a, R.id.tvPos));
        ImageView play = a.findViewById(R.id.btnPlay);
        assertEquals(R.drawable.ic_pause, icon(play));
        play.performClick();
        assertFalse(p.isPlaying());
        assertEquals(R.drawable.ic_play, icon(play));
        play.performClick();
        assertTrue(p.isPlaying());

        // lyrics on and off
        a.findViewById(R.id.btnLyrics).performClick();
        idleUntil(() -> a.findViewById(R.id.lyricsBox).getVisibility() == View.VISIBLE);
        assertEquals(api("audio.getLyrics", "lyrics_id", "1").getString("text"), text(a, R.id.tvLyrics));
        // Lyrics take the cover's place; closing them brings the cover back.
        assertEquals(View.GONE, a.findViewById(R.id.cover).getVisibility());
        a.findViewById(R.id.btnLyrics).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.lyricsBox).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cover).getVisibility());

        a.findViewById(R.id.btnNext).performClick();
        assertEquals("Дорога", text(a, R.id.tvTitle));
        assertEquals("2 / 4", text(a, R.id.tvPos));
        a.findViewById(R.id.btnLyrics).performClick();
        // "Дорога" has no lyrics, so the button only shows a notice.
        assertEquals("Для этого трека нет текста", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btnPrev).performClick();
        assertEquals("Тихий вечер", text(a, R.id.tvTitle));
        assertEquals("1 / 4", text(a, R.id.tvPos));

        // seek: the position after the thumb is let go; a finished track goes on to the next
        idleUntil(() -> p.duration() == 60_000);
        SeekBar seek = a.findViewById(R.id.seek);
        SeekBar.OnSeekBarChangeListener l = shadowOf(seek).getOnSeekBarChangeListener();
        // Progress set while tracking is applied only on release, as a seek to 30 000 ms.
        l.onStartTrackingTouch(seek);
        seek.setProgress(30_000);
        l.onStopTrackingTouch(seek);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30_000, p.position());
        // 30 s remain of the 60 s track; 31 s of looper time finishes it and playback moves on to
        // track 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("2 / 4", text(a, R.id.tvPos));
        assertTrue(p.isPlaying());
    }

    @Test public void lyricsFollowTheTrackAndAHiddenCoverStaysHidden() throws Exception {
        // The cover is set hidden before the player screen opens.
        Settings.get(app).setCoverHidden(app, true);
        JSONArray items = api("audio.get").getJSONArray("items");
        List<Track> q = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            Track t = Track.parse(items.getJSONObject(i));
            // Only tracks with lyrics are queued, so the next track is "Утро", with lyrics id 4.
            if (t.lyricsId > 0) q.add(t);
        }
        Player.get().play(q, 0);
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        View box = a.findViewById(R.id.lyricsBox), cover = a.findViewById(R.id.cover);
        a.findViewById(R.id.btnLyrics).performClick();
        idleUntil(() -> box.getVisibility() == View.VISIBLE);
        assertEquals(api("audio.getLyrics", "lyrics_id", "1").getString("text"), text(a, R.id.tvLyrics));

        // the next track closes the open lyrics; the next tap asks for its own
        a.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Утро", text(a, R.id.tvTitle));
        // Changing the track closes the open lyrics.
        assertEquals(View.GONE, box.getVisibility());
        a.findViewById(R.id.btnLyrics).performClick();
        idleUntil(() -> box.getVisibility() == View.VISIBLE);
        assertEquals(api("audio.getLyrics", "lyrics_id", "4").getString("text"), text(a, R.id.tvLyrics));

        // closing the lyrics leaves the hidden cover hidden
        a.findViewById(R.id.btnLyrics).performClick();
        assertEquals(View.GONE, box.getVisibility());
        // With the cover hidden in settings, closing the lyrics does not show the cover again.
        assertEquals(View.GONE, cover.getVisibility());
    }
}
