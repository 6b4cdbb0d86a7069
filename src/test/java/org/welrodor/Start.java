/*
 * Runs the app end to end under Robolectric against a stub server on a free port. It builds the
 * launcher activity from the package's launch intent, signs in as anna through the login form,
 * then builds the activity the login started and prints its title, the drawer name and the first
 * three list rows. Both waits use a local idleUntil that pumps the main looper. The server is
 * stopped in finally, whether the run succeeds or fails.
 */
package org.welrodor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.OvkStubServer;

/**
 * The README's start command (not in the default test run): the stand-in server on a free port,
 * the launcher activity under Robolectric, sign-in as anna, then what MainActivity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test public void start() throws Exception {
        OvkStubServer server = OvkStubServer.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The launcher class comes from the package's launch intent instead of being named in
            // code.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("Stand-in server: " + server.url() + ", app: " + app.getClass().getSimpleName()
                    + ", launcher: " + launch.getComponent().getShortClassName());
            android.app.Activity login = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup().get();
            ((EditText) login.findViewById(R.id.etServer)).setText(server.url());
            ((EditText) login.findViewById(R.id.etLogin)).setText("anna");
            ((EditText) login.findViewById(R.id.etPassword)).setText("anna123");
            login.findViewById(R.id.btnLogin).performClick();
            TextView err = login.findViewById(R.id.tvError);
            // Sign-in ends in one of two ways, a started activity or a visible error text, and the
            // wait stops at either.
            idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null || err.getVisibility() == View.VISIBLE);
            if (err.getVisibility() == View.VISIBLE) throw new AssertionError("sign-in failed: " + err.getText());
            // get, unlike peek, consumes the intent so it can build the next screen.
            Intent next = shadowOf(login).getNextStartedActivity();

            android.app.Activity main = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup().get();
            TextView name = main.findViewById(R.id.drName);
            RecyclerView rv = main.findViewById(R.id.list);
            // The name counts as loaded once it no longer starts with "id", and the list must hold
            // at least one row.
            idleUntil(() -> !name.getText().toString().startsWith("id") && rv.getAdapter().getItemCount() > 0);
            // An explicit 1080×4000 measure and layout makes the list create and bind rows, since
            // findViewHolderForAdapterPosition returns only rows that are laid out.
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 4000);
            System.out.println(main.getClass().getSimpleName() + ": " + ((TextView) main.findViewById(R.id.tvTitle)).getText());
            System.out.println("Drawer: " + name.getText());
            for (int i = 0; i < 3; i++) {
                View v = rv.findViewHolderForAdapterPosition(i).itemView;
                System.out.println("  " + ((TextView) v.findViewById(R.id.tvName)).getText() + ": "
                        + ((TextView) v.findViewById(R.id.tvText)).getText());
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Checks the condition before each idle, so a condition that is already true returns at once;
     * gives up after 20 s.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer in 20 s");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
