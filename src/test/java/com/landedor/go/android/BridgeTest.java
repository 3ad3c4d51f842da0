/*
 * Exercises the page bridge on the main screen that MainScreenCase has already opened: the object
 * registered as androidapp, plus the chrome client the app installs on its WebView. Each test
 * plays the WebView's or the system's part directly, by calling an interface method, handing back
 * a chooser result, sending a permission request or firing network callbacks. It then checks the
 * Android-side effect, or the last JavaScript the app evaluated into the page. Because the base
 * class's @Before runs first, main and AppHarness.webView() are ready in every test body.
 */
package com.landedor.go.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class BridgeTest extends MainScreenCase {
    @Test
    public void classRoomOpensOnTheUrlAndReturnSchoolClosesIt() throws Exception {
        // Under Robolectric this only records the started intent, so followStarted must build the
        // activity through create, start, resume and visible before its WebView exists.
        AppHarness.androidapp().showClassRoom("sttunlocal://localhost/course/p/l1/index.html");
        ActivityController<? extends Activity> controller = AppHarness.followStarted();
        Activity room = controller.get();
        assertTrue(room instanceof ClassRoomActivity);
        WebView web = room.findViewById(R.id.webview);
        assertEquals("sttunlocal://localhost/course/p/l1/index.html", shadowOf(web).getLastLoadedUrl());
        // the lesson moves on; leaving the app for a moment and coming back keeps it where it is
        web.loadUrl("sttunlocal://localhost/course/p/l1/index.html#step2");
        controller.pause().resume();
        assertEquals("sttunlocal://localhost/course/p/l1/index.html#step2", shadowOf(web).getLastLoadedUrl());

        // The class room's WebView registers its own androidapp object, separate from the main
        // screen's, so returnSchool is looked up by reflection on that object, whose type is not
        // named here.
        Object roomApp = shadowOf(web).getJavascriptInterface("androidapp");
        Method returnSchool = roomApp.getClass().getMethod("returnSchool");
        returnSchool.setAccessible(true);
        returnSchool.invoke(roomApp);
        assertTrue(room.isFinishing());
    }

    @Test
    public void quitClipboardAndKeepScreenOn() {
        // The non-ASCII text must come back from the system clipboard unchanged.
        AppHarness.androidapp().clipboardCopyString("棋谱 1");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("棋谱 1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The flag is set on the main WebView itself, and false must clear it again.
        AppHarness.androidapp().keepScreenOn(true);
        assertTrue(AppHarness.webView().getKeepScreenOn());
        AppHarness.androidapp().keepScreenOn(false);
        assertEquals(false, AppHarness.webView().getKeepScreenOn());

        AppHarness.androidapp().appQuit();
        assertTrue(main.isFinishing());
    }

    @Test
    public void fileChooserHandsThePickedImageOrNothingToThePage() {
        // picked::set plays the page's ValueCallback, and null is passed for the chooser
        // parameters; returning true means the app has taken on the call back.
        WebChromeClient chrome = shadowOf(AppHarness.webView()).getWebChromeClient();
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        assertTrue(chrome.onShowFileChooser(AppHarness.webView(), picked::set, null));
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", content.getType());

        Uri image = Uri.parse("content://media/images/1");
        // receiveResult routes the result to the activity as a reply to the chooser it started, so
        // the picked URI must arrive as a one-element array.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[] { image }, picked.get());

        // Presetting an empty array shows that a cancel really calls back with null, rather than
        // leaving the callback untouched.
        picked.set(new Uri[0]);
        chrome.onShowFileChooser(AppHarness.webView(), picked::set, null);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked.get());
    }

    /**
     * A minimal request that records how the chrome client answered it. answer starts empty, so a
     * test can tell when neither grant nor deny was called; grant records only the first resource,
     * and audio capture is the only one asked for.
     */
    private static final class Request extends PermissionRequest {
        final String origin;
        String answer = "";

        Request(String origin) {
            this.origin = origin;
        }

        public Uri getOrigin() {
            return Uri.parse(origin);
        }

        public String[] getResources() {
            return new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE };
        }

        public void grant(String[] resources) {
            answer = "grant " + resources[0];
        }

        public void deny() {
            answer = "deny";
        }
    }

    @Test
    public void permissionsAreGrantedToLocalPagesOnly() {
        WebChromeClient chrome = shadowOf(AppHarness.webView()).getWebChromeClient();
        Request local = new Request("sttunlocal://localhost/");
        chrome.onPermissionRequest(local);
        assertEquals("grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, local.answer);
        Request other = new Request("https://example.org/");
        chrome.onPermissionRequest(other);
        assertEquals("deny", other.answer);
    }

    @Test
    public void wifiChangesReachThePage() {
        // Each wifi network is removed from the shadow, and then every registered callback is told
        // its capabilities changed, as the system would report when wifi goes. The capabilities
        // are read before the removal so the callbacks can be handed them.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                shadowOf(cm).removeNetwork(n);
                for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
                    cb.onCapabilitiesChanged(n, caps);
            }
        }
        // Only the most recent evaluation is kept, so this checks the state the page was left in
        // after all the callbacks had run.
        assertEquals("window.inandroidapp.__wifiValid__(false);", AppHarness.lastJavascript());
    }
}
