/*
 * Drives the compose dialog that MainActivity's btnCompose opens, signed in as anna against the
 * stub server. Text made only of spaces is refused, plain text is published and appears at the top
 * of the feed, and a picked photo is uploaded and then published alone. Results are read back from
 * anna's wall on the server through wall(), and the dialog's inner views are reached by their
 * position in the view tree.
 */
package org.welrodor.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welrodor.R;
import org.welrodor.ui.MainActivity;

/** The composer behind btnCompose: refuses an empty post, publishes text, publishes a photo. */
public class ComposerTest extends PostsTestBase {

    private AlertDialog compose(MainActivity main) {
        main.findViewById(R.id.btnCompose).performClick();
        idleUntil(() -> true); // the show listener gives the publish button its checks
        // The newest dialog is the one just opened; the same instance serves both clicks in each
        // phase.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private JSONArray wall() throws Exception {
        return api("wall.get", "owner_id", "1").getJSONArray("items");
    }

    @Test public void emptyTextAndPhotoPosts() throws Exception {
        signIn("anna", "anna123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = main.findViewById(R.id.list);
        // The feed's first page, 20 items, must be loaded before composing.
        idleUntil(() -> rv.getAdapter().getItemCount() == 20);

        AlertDialog d = compose(main);
        EditText input = find(d.getWindow().getDecorView(), EditText.class);
        input.setText("   ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Пустая запись", ShadowToast.getTextOfLatestToast());
        // The dialog stays open and the server wall still has its 2 posts.
        assertTrue(d.isShowing());
        assertEquals(2, wall().length());

        input.setText("Новая запись из ленты");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "Запись опубликована".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Новая запись из ленты", wall().getJSONObject(0).getString("text"));
        // The feed then shows the new post as row 0.
        idleUntil(() -> text(row(rv, 0), R.id.tvText).equals("Новая запись из ленты"));

        // a photo alone: the picker's result is uploaded, then published
        d = compose(main);
        // The photo row is the second child of the text field's parent; inside it the first child
        // is the pick button and the second is the status text.
        android.view.ViewGroup photoRow = (android.view.ViewGroup)
                ((android.view.ViewGroup) find(d.getWindow().getDecorView(), EditText.class).getParent()).getChildAt(1);
        TextView status = (TextView) photoRow.getChildAt(1);
        photoRow.getChildAt(0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // Clicking pick starts a GET_CONTENT request for a result.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri uri = Uri.parse("content://org.welrodor.test/walk.png");
        // The resolver will serve the bytes of the server's u2.png for this uri, and the picker
        // result then hands the uri back.
        shadowOf(main.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(bytes(server.url() + "/img/u2.png")));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Button publish = d.getButton(AlertDialog.BUTTON_POSITIVE);
        publish.performClick(); // the upload has not reported back yet
        // Publishing while the upload is still pending is refused with a toast.
        assertEquals("Дождись загрузки фото", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> status.getText().toString().equals("Фото прикреплено ✓"));
        publish.performClick();
        idleUntil(() -> "Запись опубликована".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject post = wall().getJSONObject(0);
        // The post has empty text and one photo attachment owned by anna, user 1.
        assertEquals("", post.getString("text"));
        JSONObject photo = post.getJSONArray("attachments").getJSONObject(0).getJSONObject("photo");
        assertEquals(1, photo.getLong("owner_id"));
        // The picked file and the stored photo_604 must have the same byte length, which shows the
        // picked file was what got uploaded.
        assertEquals(bytes(server.url() + "/img/u2.png").length, bytes(photo.getString("photo_604")).length);
    }
}
