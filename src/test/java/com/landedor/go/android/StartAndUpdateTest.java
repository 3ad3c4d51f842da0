/*
 * Runs the start-up flow through UpdateActivity without MainScreenCase. Each test therefore
 * decides whether and how the server is started, and what the network looks like, before it
 * launches. Tests wait on visible outcomes, such as an AlertDialog appearing, the Done button
 * becoming visible or a next activity being started. They then check the info text against string
 * resources. setUp clears the statics that an earlier test's Application left behind, and tearDown
 * stops whichever server was started.
 */
package com.landedor.go.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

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

    private static String text(Activity a) {
        return ((TextView) a.findViewById(R.id.textViewInfo)).getText().toString();
    }

    /**
     * Removes every wifi network, which leaves the app with only non-wifi connections at launch.
     */
    private static void removeWifi() {
        ConnectivityManager cm = (ConnectivityManager) AppHarness.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network n : cm.getAllNetworks()) {
            if (cm.getNetworkCapabilities(n).hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                shadowOf(cm).removeNetwork(n);
        }
    }

    @Test
    public void firstStartUnpacksAsksForMobileDataUpdatesAndOpensMain() throws Exception {
        File content = AppHarness.startServer("com.minetro.go.android");
        // This must happen before launch so that the first network check already sees no wifi.
        removeWifi();
        Activity update = AppHarness.launch().get();
        File installed = new File(BaseConfig.getMainPath(), "index.html");

        // the bundled copy is unpacked, then the server's newer index.html needs mobile data
        AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(new File(BaseConfig.getMainPath(), ".dir.hash.meta").isFile());
        assertTrue(installed.isFile());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The positive button accepts the download over mobile data; the update then runs until
        // the next activity is started.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AppHarness.idleUntil(() -> shadowOf(AppHarness.app()).peekNextStartedActivity() != null);
        // When the update is done, the bar stands at 1000 and the text shows update_update_done.
        assertEquals(1000, ((ProgressBar) update.findViewById(R.id.progressBarShow)).getProgress());
        assertEquals(update.getString(R.string.update_update_done), text(update));
        // stored encrypted with the install's key, not as the server's bytes
        byte[] published = Files.readAllBytes(new File(content, "main/index.html").toPath());
        // ISO_8859_1 maps each byte to exactly one char, so these strings compare the raw bytes.
        assertFalse(new String(Files.readAllBytes(installed.toPath()), StandardCharsets.ISO_8859_1)
                .equals(new String(published, StandardCharsets.ISO_8859_1)));

        MainActivity main = (MainActivity) AppHarness.followStarted().get();
        assertEquals("sttunlocal://localhost/main/index.html", shadowOf(AppHarness.webView()).getLastLoadedUrl());
        assertTrue(main.findViewById(R.id.webview) != null);

        // a second start with nothing changed on the server downloads nothing
        long stamp = installed.lastModified();
        // The file is back-dated by 60000 ms. A rewrite by the second launch would move the time
        // forward, so an unchanged time shows that nothing was downloaded.
        installed.setLastModified(stamp - 60000);
        Activity again = AppHarness.launch().get();
        AppHarness.idleUntil(() -> shadowOf(AppHarness.app()).peekNextStartedActivity() != null);
        assertEquals(stamp - 60000, installed.lastModified());
        assertEquals(update.getString(R.string.update_update_done), text(again));
    }

    @Test
    public void refusingMobileDataClosesTheScreen() throws Exception {
        AppHarness.startServer("com.minetro.go.android");
        removeWifi();
        Activity update = AppHarness.launch().get();
        AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button has to finish the screen without starting any other activity.
        AppHarness.idleUntil(update::isFinishing);
        assertNull(shadowOf(AppHarness.app()).peekNextStartedActivity());
    }

    @Test
    public void noServerShowsServerInfoFailedAndDoneThenComingBackTriesAgain() throws Exception {
        // No server is started here, so fetching the server info fails.
        ActivityController<? extends Activity> controller = AppHarness.launch();
        Activity update = controller.get();
        assertTrue(update instanceof UpdateActivity);
        View done = update.findViewById(R.id.buttonDone);

        AppHarness.idleUntil(() -> done.getVisibility() == View.VISIBLE);
        assertEquals(update.getString(R.string.ServerInfoFailed), text(update));

        AppHarness.startServer("com.minetro.go.android");
        // Once the server is up, a pause and resume makes the same screen try again and finish the
        // update.
        controller.pause().resume();
        AppHarness.idleUntil(() -> shadowOf(AppHarness.app()).peekNextStartedActivity() != null);
        assertEquals(update.getString(R.string.update_update_done), text(update));
    }

    @Test
    public void fixedFontScaleHoldsOnEveryWrapAndLeavesTheUserSettingAlone() {
        // The app's font scale is set to 1.3. Wrapping twice checks that each wrap gives 10 sp as
        // 10 px, ignoring the 1.3 scale and not compounding, while the app's own configuration
        // still reads 1.3.
        RuntimeEnvironment.setFontScale(1.3f);
        Resources own = AppHarness.app().getResources();
        for (int i = 0; i < 2; i++) {
            DisplayMetrics wrapped = LandedorContextWrapper.wrap(AppHarness.app()).getResources().getDisplayMetrics();
            assertEquals(10f, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, wrapped), 0.01f);
        }
        assertEquals(1.3f, own.getConfiguration().fontScale, 0.01f);
    }

    @Test
    public void refusedIdentifierShowsServerInfoFailed() throws Exception {
        // The server is started with a different identifier, so it refuses the app and the
        // server-info step fails.
        AppHarness.startServer("com.example.other");
        Activity update = AppHarness.launch().get();
        View done = update.findViewById(R.id.buttonDone);
        AppHarness.idleUntil(() -> done.getVisibility() == View.VISIBLE);
        assertEquals(update.getString(R.string.ServerInfoFailed), text(update));
    }

    @Test
    public void fileTheServerCannotServeShowsUpdateErrorAndDone() throws Exception {
        File content = AppHarness.startServer("com.minetro.go.android");
        // listed in the meta, but its name cuts the URL that the app asks for
        Files.write(new File(content, "main/board#1.html").toPath(), "<p>1</p>".getBytes(StandardCharsets.UTF_8));
        Activity update = AppHarness.launch().get();
        View done = update.findViewById(R.id.buttonDone);
        AppHarness.idleUntil(() -> done.getVisibility() == View.VISIBLE);
        // update_error is formatted with an empty detail, and startsWith allows the app to append
        // more. No next activity may start after the error.
        assertTrue(text(update), text(update).startsWith(update.getString(R.string.update_error, "HE_DOWNLOAD_FILES", "")));
        assertNull(shadowOf(AppHarness.app()).peekNextStartedActivity());
    }
}
