/*
 * Checks the main bundle as the main screen's WebView client serves it, and the repair flow
 * started from the page. served() asks the client as the WebView would and returns null where the
 * client declines. published() reads the server's copy of main/index.html, so equal bytes show
 * that the installed bundle is served as the server's content. The repair test damages the
 * installed file, calls doRepair, follows the UpdateActivity that was started and waits for its
 * Done button.
 */
package com.landedor.go.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class PageAndRepairTest extends MainScreenCase {
    private byte[] served(String url) throws Exception {
        WebViewClient client = shadowOf(AppHarness.webView()).getWebViewClient();
        WebResourceResponse response = client.shouldInterceptRequest(AppHarness.webView(), AppHarness.request(url, true));
        return response == null ? null : response.getData().readAllBytes();
    }

    private byte[] published() throws Exception {
        return Files.readAllBytes(new File(content, "main/index.html").toPath());
    }

    @Test
    public void servesTheInstalledBundleAndTellsThePageItsSettings() throws Exception {
        assertArrayEquals(published(), served("sttunlocal://localhost/main/index.html"));
        // A file that is not in the bundle gets a null response, which leaves the request to the
        // WebView.
        assertNull(served("sttunlocal://localhost/main/missing.html"));

        WebViewClient client = shadowOf(AppHarness.webView()).getWebViewClient();
        // sttunlocal pages stay in the WebView, which is the false answer; other URLs return true
        // and go out to an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(AppHarness.webView(),
                AppHarness.request("sttunlocal://localhost/main/index.html", true)));
        assertTrue(client.shouldOverrideUrlLoading(AppHarness.webView(), AppHarness.request("https://example.org/a", true)));
        Intent outside = shadowOf(AppHarness.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/a", outside.getDataString());

        // Once the page has finished loading, the app sends __init__ with a JSON body of settings.
        // identifier and org match what MainScreenCase gave the server.
        client.onPageFinished(AppHarness.webView(), "sttunlocal://localhost/main/index.html");
        String js = AppHarness.lastJavascript();
        assertTrue(js, js.startsWith("window.inandroidapp.__init__(String.raw `"));
        JSONObject init = new JSONObject(js.substring(js.indexOf('`') + 1, js.lastIndexOf('`')));
        assertEquals("com.minetro.go.android", init.getString("identifier"));
        assertEquals("minetro", init.getString("usertag"));
        assertEquals("go-school", init.getString("org"));
        assertEquals("1.0.22", init.getString("version"));
        assertFalse(init.getBoolean("clientdebug"));
        assertTrue(init.getBoolean("wifivalid"));
        assertFalse(init.getBoolean("weixinpay"));
        assertFalse(init.getBoolean("canopenwxmp"));
    }

    @Test
    public void repairFetchesBrokenFilesAgainAndDoneCloses() throws Exception {
        File installed = new File(BaseConfig.getMainPath(), "index.html");
        // Three bytes replace the installed page, so a repair has to notice that its content is
        // wrong and fetch it again.
        Files.write(installed.toPath(), new byte[] { 1, 2, 3 });

        AppHarness.androidapp().doRepair();
        Activity repair = AppHarness.followStarted().get();
        assertTrue(repair instanceof UpdateActivity);
        View done = repair.findViewById(R.id.buttonDone);
        // Done appears only at the end of the repair; after that the client must serve the
        // server's bytes again.
        AppHarness.idleUntil(() -> done.getVisibility() == View.VISIBLE);
        assertEquals(repair.getString(R.string.update_repair_done),
                ((TextView) repair.findViewById(R.id.textViewInfo)).getText().toString());
        assertArrayEquals(published(), served("sttunlocal://localhost/main/index.html"));

        done.performClick();
        assertTrue(repair.isFinishing());
    }
}
