package org.welrodor.ui.video;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import org.welrodor.R;
import org.welrodor.settings.ThemedActivity;
import org.welrodor.settings.Themes;

/** Проигрывает прямую ссылку на видео через системный VideoView. */
public class VideoPlayerActivity extends ThemedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView so that a theme set here is in force when
        // the layout is inflated.
        Themes.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getIntent().getStringExtra("title") == null ? "" : getIntent().getStringExtra("title"));

        String url = getIntent().getStringExtra("url");
        VideoView vv = findViewById(R.id.videoView);
        // Without a URL the screen closes straight away, and no player is set up. The web player
        // page, if there is one, opens in the browser, as VideoView plays only files.
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, "У этого видео нет прямой ссылки — открываю на сайте", Toast.LENGTH_LONG).show();
            String page = getIntent().getStringExtra("player");
            if (page != null) try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page))); } catch (Exception ignored) {}
            finish();
            return;
        }
        MediaController mc = new MediaController(this);
        vv.setMediaController(mc);
        vv.setVideoURI(Uri.parse(url));
        vv.setOnPreparedListener(mp -> { mp.setLooping(false); vv.start(); });
        // Returning true marks the error as handled, so VideoView shows no dialog of its own on
        // top of this toast.
        vv.setOnErrorListener((mp, what, extra) -> {
            Toast.makeText(this, "Не удалось воспроизвести видео", Toast.LENGTH_LONG).show();
            finish();
            return true;
        });
    }
}
