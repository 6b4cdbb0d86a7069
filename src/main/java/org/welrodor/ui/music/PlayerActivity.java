/*
 * Full-screen controls for the shared Player's current track. updateAll redraws the title, artist,
 * queue position, play icon and seek range. updateProgress moves the seek bar and time label, and
 * the tick runnable repeats it every 500 ms while the activity is resumed. The player listener is
 * attached in onResume, removed in onPause, and moves every callback onto the UI thread. Lyrics
 * are fetched through audio.getLyrics at most once per track, shown in place of the cover, and
 * cleared when the track changes.
 */
package org.welrodor.ui.music;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.color.MaterialColors;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.welrodor.R;
import org.welrodor.api.OvkApi;
import org.welrodor.model.Track;
import org.welrodor.player.Player;
import org.welrodor.settings.Settings;
import org.welrodor.settings.ThemedActivity;
import org.welrodor.settings.Themes;
import org.welrodor.ui.view.ParticlesView;
import org.welrodor.util.Fmt;

public class PlayerActivity extends ThemedActivity {
    private TextView tvTitle, tvArtist, tvTimeCur, tvTimeTotal, tvPos;
    private SeekBar seek;
    private ImageButton btnPlay;
    /**
     * True while a finger is on the seek bar, so the periodic update does not pull the thumb back
     * under it.
     */
    private boolean userSeeking;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself after each update; onPause stops the loop with removeCallbacks.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            updateProgress();
            handler.postDelayed(this, 500);
        }
    };
    private final Player.Listener listener = new Player.Listener() {
        // Posted to the UI thread so views are only touched there, whichever thread the player
        // notifies from.
        // A new track closes the lyrics and drops their text, so the next tap loads its own.
        @Override public void onTrackChanged(Track t)  { runOnUiThread(() -> {
            hideLyrics(); ((TextView) findViewById(R.id.tvLyrics)).setText(""); updateAll(); }); }
        @Override public void onPlayStateChanged()     { runOnUiThread(PlayerActivity.this::updateAll); }
    };

    @Override
    protected void onCreate(Bundle b) {
        Themes.apply(this);
        super.onCreate(b);
        setContentView(R.layout.activity_player);
        ((ParticlesView) findViewById(R.id.fxBackground))
                .setLight(Settings.get(this).isLight())
                .setEffect(Settings.get(this).effect);
        Settings s = Settings.get(this);
        View cover = findViewById(R.id.cover);
        View play  = findViewById(R.id.btnPlay);
        // Settings can hide the cover and tint the play button with the theme's primary color.
        cover.setVisibility(s.coverHidden ? View.GONE : View.VISIBLE);
        if (s.playFilled) ((ImageButton) play).setImageTintList(
                ColorStateList.valueOf(
                        MaterialColors.getColor(play, androidx.appcompat.R.attr.colorPrimary)));

        tvTitle = findViewById(R.id.tvTitle);
        tvArtist = findViewById(R.id.tvArtist);
        tvTimeCur = findViewById(R.id.tvTimeCur);
        tvTimeTotal = findViewById(R.id.tvTimeTotal);
        tvPos = findViewById(R.id.tvPos);
        seek = findViewById(R.id.seek);
        btnPlay = findViewById(R.id.btnPlay);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnPrev).setOnClickListener(v -> Player.get().prev());
        findViewById(R.id.btnNext).setOnClickListener(v -> Player.get().next());
        btnPlay.setOnClickListener(v -> Player.get().toggle());
        findViewById(R.id.btnLyrics).setOnClickListener(v -> {
            if (findViewById(R.id.lyricsBox).getVisibility() == View.VISIBLE) hideLyrics();
            else showLyrics();
        });

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // While dragging, only the time label follows the finger; the player seeks once,
                // on release.
                if (fromUser) tvTimeCur.setText(Fmt.ms(p));
            }
            @Override public void onStartTrackingTouch(SeekBar sb) { userSeeking = true; }
            @Override public void onStopTrackingTouch(SeekBar sb) {
                // The progress is in milliseconds because the bar's max is set to the duration in
                // milliseconds.
                Player.get().seekTo(sb.getProgress());
                userSeeking = false;
            }
        });

        updateAll();
    }

    @Override protected void onResume() {
        super.onResume();
        Player.get().addListener(listener);
        // Starts the progress loop, which keeps running until onPause removes it.
        handler.post(tick);
    }

    @Override protected void onPause() {
        super.onPause();
        Player.get().removeListener(listener);
        handler.removeCallbacks(tick);
    }

    private void updateAll() {
        Player p = Player.get();
        Track t = p.current();
        // With no current track, placeholders are shown and seeking is disabled.
        if (t == null) {
            tvTitle.setText("Ничего не играет");
            tvArtist.setText("");
            tvPos.setText("");
            btnPlay.setImageResource(R.drawable.ic_play);
            seek.setEnabled(false);
            return;
        }
        // Seeking is disabled for a track that has no playable url.
        seek.setEnabled(t.url != null);
        tvTitle.setText(t.title.isEmpty() ? "Без названия" : t.title);
        tvArtist.setText(t.artist.isEmpty() ? "Неизвестный исполнитель" : t.artist);
        // The index counts from 0 but is shown from 1, so index 2 of 10 reads "3 / 10"; a negative
        // index leaves the label blank.
        tvPos.setText(p.index() >= 0 ? (p.index() + 1) + " / " + p.queueSize() : "");
        btnPlay.setImageResource(p.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
        // The player's own duration in milliseconds wins. Before it is known, the track's duration
        // in seconds is scaled up: for example, 215 s gives a max of 215000.
        int dur = p.duration();
        if (dur > 0 && !userSeeking) {
            seek.setMax(dur);
            tvTimeTotal.setText(Fmt.ms(dur));
        } else if (t.duration > 0) {
            seek.setMax(t.duration * 1000);
            tvTimeTotal.setText(Fmt.dur(t.duration));
        }
        updateProgress();
    }

    private void updateProgress() {
        Player p = Player.get();
        if (userSeeking) return;
        int pos = p.position();
        int dur = p.duration();
        if (dur > 0) {
            // The max is reset only when the player's duration differs, such as when it first
            // becomes known for a new track.
            if (seek.getMax() != dur) { seek.setMax(dur); tvTimeTotal.setText(Fmt.ms(dur)); }
            seek.setProgress(pos);
        }
        // The current time is shown even while the duration is still unknown.
        tvTimeCur.setText(Fmt.ms(pos));
    }

    private void showLyrics() {
        Track t = Player.get().current();
        ScrollView box = findViewById(R.id.lyricsBox);
        ImageView cov = findViewById(R.id.cover);
        // A second tap hides the lyrics; the cover comes back unless the settings hide it.
        if (box.getVisibility() == View.VISIBLE) { hideLyrics(); return; }
        // A lyricsId of zero or below means there is no text to request.
        if (t == null || t.lyricsId <= 0) {
            Toast.makeText(this, "Для этого трека нет текста", Toast.LENGTH_SHORT).show();
            return;
        }
        TextView tv = findViewById(R.id.tvLyrics);
        // Text already loaded for this track is shown again without another request.
        if (tv.getText().length() > 0) { box.setVisibility(View.VISIBLE); cov.setVisibility(View.GONE); return; }
        Map<String, String> p = new HashMap<>();
        p.put("lyrics_id", String.valueOf(t.lyricsId));
        OvkApi.call("audio.getLyrics", p, new OvkApi.Callback() {
            public void onSuccess(JSONObject r) {
                // A reply without a lyrics field shows the fallback text instead.
                tv.setText(r.optString("lyrics", "Текст не найден"));
                box.setVisibility(View.VISIBLE); cov.setVisibility(View.GONE);
            }
            public void onFailure(Exception e) {
                Toast.makeText(PlayerActivity.this, "Не удалось: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void hideLyrics() {
        findViewById(R.id.lyricsBox).setVisibility(View.GONE);
        // The cover comes back unless the settings hide it.
        findViewById(R.id.cover).setVisibility(Settings.get(this).coverHidden ? View.GONE : View.VISIBLE);
    }
}
