/*
 * Opens ProfileActivity for user 2, as a tap on an author does, after that user has made a call of
 * their own so that they show as online. The list holds a header and two wall posts. The test
 * checks the header's texts, its detail rows read as label=value pairs, the hidden social line,
 * the avatar load, the posts in newest-first order, a like, and the intents from the message and
 * gift buttons.
 */
package org.welrodor.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.welrodor.R;
import org.welrodor.ui.gifts.GiftActivity;
import org.welrodor.ui.msg.ChatActivity;
import org.welrodor.ui.profile.ProfileActivity;

/** ProfileActivity(user_id) as a tap on an author opens it: header, details, wall, buttons. */
public class ProfileTest extends PostsTestBase {

    @Test public void headerDetailsWallAndButtons() throws Exception {
        signIn("anna", "anna123");
        as("boris", "users.get"); // boris has just been active
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app, ProfileActivity.class).putExtra("user_id", 2L)).setup().get();
        RecyclerView rv = a.findViewById(R.id.list);
        // The header row can be bound before the profile data arrives, so the wait also needs a
        // non-empty name, not just 3 items.
        idleUntil(() -> rv.getAdapter().getItemCount() == 3 && text(row(rv, 0), R.id.tvName).length() > 0);
        View h = row(rv, 0);
        assertEquals("Борис Петров", text(h, R.id.tvName));
        assertEquals("На связи", text(h, R.id.tvStatus));
        assertEquals("в сети", text(h, R.id.tvSub));
        assertEquals("2 друга · 0 подписчиков · 2 фото · 0 видео", text(h, R.id.tvCount));
        ViewGroup rows = h.findViewById(R.id.detailRows);
        StringBuilder details = new StringBuilder();
        // Each detail row is a group whose first child is the label and second the value; joining
        // them as label=value; checks the order and contents of all rows in one assertion.
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup r = (ViewGroup) rows.getChildAt(i);
            details.append(((TextView) r.getChildAt(0)).getText()).append('=')
                    .append(((TextView) r.getChildAt(1)).getText()).append(';');
        }
        assertEquals("Адрес=boris;Город=Казань;День рождения=1.7.1990;Семейное положение=Женат / замужем;",
                details.toString());
        // The social line is hidden for this profile.
        assertEquals(View.GONE, h.findViewById(R.id.tvSocial).getVisibility());
        ImageView avatar = h.findViewById(R.id.avatar);
        idleUntil(() -> avatar.getDrawable() instanceof BitmapDrawable);

        assertEquals("Вторая запись Бориса", text(row(rv, 1), R.id.tvText));
        assertEquals("Первая запись Бориса", text(row(rv, 2), R.id.tvText));
        row(rv, 1).findViewById(R.id.likeWrap).performClick();
        // Liking row 1 takes it from empty to 1, while row 2 stays empty, meaning no likes.
        likesShown(rv, 1, "1");
        assertEquals("", text(row(rv, 2), R.id.likeCount));

        // The primary button opens the chat with this user, passing the peer id, the display name
        // and the server URL of the avatar.
        h.findViewById(R.id.btnPrimary).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(2, chat.getLongExtra("peer_id", 0));
        assertEquals("Борис Петров", chat.getStringExtra("title"));
        assertEquals(server.url() + "/img/u2.png", chat.getStringExtra("avatar"));
        h.findViewById(R.id.btnGift).performClick();
        Intent gift = shadowOf(a).getNextStartedActivity();
        assertEquals(GiftActivity.class.getName(), gift.getComponent().getClassName());
        assertEquals(2, gift.getLongExtra("user_id", 0));
        assertEquals("Борис Петров", gift.getStringExtra("name"));
    }
}
