/*
 * Runs the app's launch path in Robolectric against the local update server and prints what each
 * screen shows. It starts the server for the identifier and creates the first activity from the
 * launch intent. A watcher on that activity's info text prints each change, and the lifecycle is
 * then driven as Android would. The test idles until the done button shows or another activity is
 * started. If the button shows it prints its label, and otherwise it follows the started activity
 * and prints the URL its WebView last loaded.
 */
package com.landedor.go.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: runs the app in its host, Robolectric, against the update-server
 * stand-in, doing only what Android would do, and prints what the screens show.
 * mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness.startServer("com.minetro.go.android");
        try {
            ActivityController<? extends Activity> controller = AppHarness.create(AppHarness.launchIntent());
            Activity update = controller.get();
            System.out.println(update.getClass().getSimpleName() + ":");
            TextView info = update.findViewById(R.id.textViewInfo);
            // The watcher is added before start() runs, so text the activity writes while
            // starting, resuming and working is printed as it changes.
            info.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    System.out.println("  " + s);
                }
            });
            // The calls run in the order Android uses to bring an activity to the front; visible()
            // attaches its window, so the views can be shown and drawn.
            controller.start().postCreate(null).resume().visible();

            View done = update.findViewById(R.id.buttonDone);
            // Either outcome ends the wait. The peek leaves the started intent in place, so
            // followStarted() below can still take it.
            AppHarness.idleUntil(() -> done.getVisibility() == View.VISIBLE
                    || shadowOf(AppHarness.app()).peekNextStartedActivity() != null);
            // The done button is checked first, so if both conditions hold the started activity is
            // not followed.
            if (done.getVisibility() == View.VISIBLE) {
                System.out.println("  [" + ((TextView) done).getText() + "]");
                return;
            }
            Activity main = AppHarness.followStarted().get();
            System.out.println(main.getClass().getSimpleName() + ":");
            System.out.println("  WebView loads " + shadowOf(AppHarness.webView()).getLastLoadedUrl());
        } finally {
            // Stopping in finally means a failed assertion or exception does not leave the server
            // running after the test.
            AppHarness.stopServer();
        }
    }
}
