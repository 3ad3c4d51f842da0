package com.landedor.go.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAndUpdateTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.resetStatics();
    }

    @After
    public void tearDown() {
        AppHarness.stopServer();
    }

    @Test
    public void noServerShowsServerInfoFailedAndDone() throws Exception {
        Activity update = AppHarness.launch(null).get();
        assertTrue(update instanceof UpdateActivity);
        View done = update.findViewById(R.id.buttonDone);

        AppHarness.idleUntil(() -> done.getVisibility() == View.VISIBLE);
        assertEquals(update.getString(R.string.ServerInfoFailed),
                ((TextView) update.findViewById(R.id.textViewInfo)).getText().toString());
    }
}
