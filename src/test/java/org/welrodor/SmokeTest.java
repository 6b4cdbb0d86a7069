package org.welrodor;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.welrodor.ui.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void opens() {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        assertNotNull(a.findViewById(R.id.btnLogin));
    }
}
