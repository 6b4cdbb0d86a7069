/*
 * Covers the photo viewer and the video screens. A photo tapped in a group post opens
 * PhotoViewerActivity with its URL; the viewer loads the image and closes on a tap. The drawer's
 * videos row opens VideosActivity with the user's own videos. A delayed search replaces that list,
 * and a blank query brings it back. A tap on a video opens VideoPlayerActivity, which either plays
 * the file URL or, when there is none, shows a notice, opens the web page and finishes.
 */
package org.welrodor.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.welrodor.R;
import org.welrodor.ui.MainActivity;
import org.welrodor.ui.PhotoViewerActivity;
import org.welrodor.ui.groups.GroupWallActivity;
import org.welrodor.ui.video.VideoPlayerActivity;
import org.welrodor.ui.video.VideosActivity;

/** The photo viewer from a post's photo, and videos: own, search, playing, no url. */
public class MediaTest extends PostsTestBase {

    @Test public void photoFromAPostIsShown() throws Exception {
        signIn("anna", "anna123");
        // No name extra is given here; only the group id is needed to load the wall.
        GroupWallActivity w = Robolectric.buildActivity(GroupWallActivity.class,
                new Intent(app, GroupWallActivity.class).putExtra("group_id", 1L)).setup().get();
        RecyclerView rv = w.findViewById(R.id.list);
        idleUntil(() -> rv.getAdapter().getItemCount() >= 20);
        ((ViewGroup) row(rv, 0).findViewById(R.id.photos)).getChildAt(0).performClick();
        // The first child of the row's photos container is the first photo of the post.
        Intent i = shadowOf(w).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), i.getComponent().getClassName());
        // Only the prefix is checked; the rest of the image path after photo-1_ is not fixed.
        assertTrue(i.getStringExtra("url").startsWith(server.url() + "/img/photo-1_"));

        PhotoViewerActivity p = Robolectric.buildActivity(PhotoViewerActivity.class, i).setup().get();
        ImageView iv = p.findViewById(R.id.ivPhoto);
        // Waits until the drawable is a bitmap, meaning the download was decoded and set.
        idleUntil(() -> iv.getDrawable() instanceof BitmapDrawable);
        // The served image is 64 pixels wide, so the bitmap was not scaled on load.
        assertEquals(64, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
        iv.performClick();
        assertTrue(p.isFinishing());
    }

    @Test public void ownVideosSearchAndPlaying() throws Exception {
        signIn("anna", "anna123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.drRowVideos).performClick();
        // The intent captured from the drawer tap is used to build VideosActivity by hand.
        VideosActivity v = Robolectric.buildActivity(VideosActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rv = v.findViewById(R.id.list);
        idleUntil(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("Прогулка по парку", text(row(rv, 0), R.id.tvTitle));
        assertEquals("Анна Смирнова", text(row(rv, 0), R.id.tvAuthor));
        assertEquals("Запись без файла", text(row(rv, 1), R.id.tvTitle));

        ((EditText) v.findViewById(R.id.etSearch)).setText("чай");
        // The search runs after a delay on the main looper, so the clock is moved on 600 ms before
        // waiting for the result; a longer delay in the activity would make this wait time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        idleUntil(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("Чайная церемония", text(row(rv, 0), R.id.tvTitle));
        assertEquals("Клуб любителей чая", text(row(rv, 0), R.id.tvAuthor));
        ((EditText) v.findViewById(R.id.etSearch)).setText(" ");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        idleUntil(() -> rv.getAdapter().getItemCount() == 2); // a blank query lists own videos again

        row(rv, 0).performClick();
        Intent play = shadowOf(v).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The first video has a file URL, which is passed on as the url extra.
        assertEquals(server.url() + "/video/1.mp4", play.getStringExtra("url"));
        VideoPlayerActivity p = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        assertFalse(p.isFinishing());
        assertEquals("Прогулка по парку", ((TextView) p.findViewById(R.id.tvTitle)).getText().toString());
        // The VideoView is given that same URL.
        assertEquals(server.url() + "/video/1.mp4",
                shadowOf((VideoView) p.findViewById(R.id.videoView)).getVideoURIString());

        // a video with only a web player link: the notice, the page in the browser, and the screen closes
        row(rv, 1).performClick();
        VideoPlayerActivity none = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(v).getNextStartedActivity()).setup().get();
        // The second video has no file URL, so the player finishes already during setup.
        assertTrue(none.isFinishing());
        assertEquals("У этого видео нет прямой ссылки — открываю на сайте", ShadowToast.getTextOfLatestToast());
        Intent page = shadowOf(none).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The web page is the server's video path for owner 1, video 2.
        assertEquals(server.url() + "/video1_2", page.getDataString());
    }
}
