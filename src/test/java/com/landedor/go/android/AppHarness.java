package com.landedor.go.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.landedor.updateserver.UpdateServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does, runs its main looper, and plays the page's part. */
final class AppHarness {
    private static UpdateServer server;

    private AppHarness() {
    }

    /** The app's own Application, created by Robolectric from the manifest. */
    static LandedorApplication app() {
        return (LandedorApplication) RuntimeEnvironment.getApplication();
    }

    /** A copy of the update server stand-in's content folder, started at R.string.serverinfo_url. */
    static File startServer(String identifier) throws IOException {
        Path copy = Files.createTempDirectory("content");
        Path from = new File(System.getProperty("updateserver.content")).toPath();
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Files.copy(p, copy.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        int port = Uri.parse(app().getString(R.string.serverinfo_url)).getPort();
        server = new UpdateServer(port, copy.toFile(), identifier, "go-school");
        return copy.toFile();
    }

    static void stopServer() {
        if (server != null)
            server.stop();
        server = null;
    }

    /** Clears what the app keeps in statics from an earlier test's Application. */
    static void resetStatics() throws Exception {
        String[][] fields = { { "BaseConfig", "showwebview" }, { "BaseConfig$MyWebViewClient", "ciphermethod" },
                { "WeiqiBoard", "instance" } };
        for (String[] f : fields) {
            Field field = Class.forName("com.landedor.go.android." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The launcher activity's intent that the manifest names, as the home screen sends it. */
    static Intent launchIntent() {
        while (shadowOf(app()).getNextStartedActivity() != null)
            ;
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    static ActivityController<? extends Activity> launch() throws Exception {
        return build(launchIntent());
    }

    static ActivityController<? extends Activity> build(Intent intent) throws Exception {
        return create(intent).start().postCreate(null).resume().visible();
    }

    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> create(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).create();
    }

    /** Starts the activity that the app asked for last, or returns null. */
    static ActivityController<? extends Activity> followStarted() throws Exception {
        Intent next = shadowOf(app()).getNextStartedActivity();
        return next == null ? null : build(next);
    }

    /** Launches the app and follows it to MainActivity once the update is done. */
    static MainActivity startToMain() throws Exception {
        launch();
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return (MainActivity) followStarted().get();
    }

    /** Runs the main looper, with its clock, until the condition holds (at most 30 s). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    static WebView webView() {
        return BaseConfig.getShowWebView();
    }

    /** The object that the app registers as the page's androidapp. */
    static JaveScriptObject androidapp() {
        return (JaveScriptObject) shadowOf(webView()).getJavascriptInterface("androidapp");
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Calls a method of the page's androidapp by name, as the WebView does. */
    static void call(String method, Object... args) throws Exception {
        for (Method m : androidapp().getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(androidapp(), args);
                return;
            }
        }
        throw new NoSuchMethodException(method);
    }

    static String lastJavascript() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }
}
