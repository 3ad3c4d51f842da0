package com.landedor.go.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

public class CourseDownloadTest extends MainScreenCase {
    /**
     * The lesson URL that most tests download; it must reach the server that MainScreenCase starts
     * for the runs to succeed.
     */
    private static final String LESSON1 = "http://127.0.0.1:8765/course/proj1/chapter1/lesson1/index.html";

    /** The last answer that the page got on __courseUpdateResponse__. */
    private static JSONObject answer() throws Exception {
        // The evaluated text is the assertion message, so a failure shows what the page got
        // instead.
        String js = AppHarness.lastJavascript();
        assertTrue(js, js.startsWith("window.inandroidapp.__courseUpdateResponse__(String.raw `"));
        // The body is everything between the first and the last backtick.
        return new JSONObject(js.substring(js.indexOf('`') + 1, js.lastIndexOf('`')));
    }

    /** Calls courseDownload and runs the app until a new final answer reaches the page. */
    private static JSONObject runToEnd(String action, String course, boolean repair) throws Exception {
        // Evaluating a script that is only a comment makes it the last JavaScript. The wait below
        // therefore cannot end on an answer left over from an earlier call, only on a fresh one.
        String before = "// before " + action;
        AppHarness.webView().evaluateJavascript(before, null);
        AppHarness.androidapp().courseDownload(action, course, "loading", repair);
        AppHarness.idleUntil(() -> {
            try {
                // matches needs the whole action to be "loading" or "course", the two in-progress
                // answers; any other action counts as the end of the run.
                return !AppHarness.lastJavascript().equals(before) && !answer().getString("action").matches("loading|course");
            } catch (Exception e) {
                // A body that does not parse as JSON yet counts as not done.
                return false;
            }
        });
        return answer();
    }

    /** The updater threads alive now (earlier tests may leave one waiting). */
    private static Set<Thread> updateThreads() {
        // Matched by thread name, the only handle the test has on the app's updater threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("http update")).collect(Collectors.toSet());
    }

    private byte[] served(String path) throws Exception {
        // The request goes to the app's own client as a main-frame request, so the bytes are what
        // the page would receive, not the stored file.
        WebResourceResponse r = shadowOf(AppHarness.webView()).getWebViewClient()
                .shouldInterceptRequest(AppHarness.webView(), AppHarness.request("sttunlocal://localhost/" + path, true));
        return r.getData().readAllBytes();
    }

    private byte[] published(String path) throws Exception {
        return Files.readAllBytes(new File(content, "course/proj1/chapter1/" + path).toPath());
    }

    @Test
    public void updateFetchesLoadingThenLessonAndAnswersItsLocalPath() throws Exception {
        // One update call fetches both the lesson and the "loading" bundle named in the call.
        JSONObject done = runToEnd("update", LESSON1, false);
        assertEquals("succeed", done.getString("action"));
        JSONObject info = done.getJSONObject("info");
        assertEquals("sttunlocal", info.getString("protocol"));
        assertEquals("localhost", info.getString("host"));
        // The local path drops chapter1: course/proj1/chapter1/lesson1 on the server becomes
        // course/proj1/lesson1.
        assertEquals("course/proj1/lesson1/index.html", info.getString("path"));
        assertArrayEquals(published("lesson1/index.html"), served(info.getString("path")));
        assertArrayEquals(published("lesson1/board.js"), served("course/proj1/lesson1/board.js"));
        assertArrayEquals(published("loading/index.html"), served("course/proj1/loading/index.html"));
    }

    @Test
    public void repairFetchesADamagedLessonFileAgain() throws Exception {
        runToEnd("update", LESSON1, false);
        // A single byte replaces the installed board.js, and a repair run must fetch the whole
        // file again.
        Files.write(new File(BaseConfig.getCoursepath(), "proj1/lesson1/board.js").toPath(), new byte[] { 7 });

        assertEquals("succeed", runToEnd("update", LESSON1, true).getString("action"));
        assertArrayEquals(published("lesson1/board.js"), served("course/proj1/lesson1/board.js"));
    }

    @Test
    public void aChangedLoadingBundleLeavesAnUnchangedLessonWhole() throws Exception {
        runToEnd("update", LESSON1, false);
        // Only the loading page changes on the server, so the second run must pick up the new page
        // while board.js stays served intact.
        Files.write(new File(content, "course/proj1/chapter1/loading/index.html").toPath(), "<p>新</p>".getBytes(StandardCharsets.UTF_8));

        assertEquals("succeed", runToEnd("update", LESSON1, false).getString("action"));
        assertArrayEquals(published("loading/index.html"), served("course/proj1/loading/index.html"));
        assertArrayEquals(published("lesson1/board.js"), served("course/proj1/lesson1/board.js"));
    }

    @Test
    public void theLoadingRunClearsItsOwnFoldersWhileTheLessonRunStarts() throws Exception {
        // Uncaught exceptions on background threads would not fail the test, so the default
        // handler collects them for the check below.
        List<Throwable> died = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
        try {
            File leftover = new File(BaseConfig.getCoursecache(), "proj1/loading");
            // Both the normal and the repair run are tried against the same slow cleanup.
            for (boolean repair : new boolean[] { false, true }) {
                // files left in the loading bundle's cache keep its cleanup going while the lesson's run starts
                leftover.mkdirs();
                for (int i = 0; i < 2000; i++)
                    Files.write(new File(leftover, "left" + i).toPath(), new byte[] { 1 });
                // A snapshot of the updater threads that were alive before this run, some perhaps
                // left waiting by earlier tests.
                Set<Thread> earlier = updateThreads();
                assertEquals("succeed", runToEnd("update", LESSON1, repair).getString("action"));
                // Waits until every updater thread alive now was already alive before, so the
                // threads this run started have ended before the folders are checked.
                AppHarness.idleUntil(() -> earlier.containsAll(updateThreads()));
                assertEquals(List.of(), died);
                // list() returns null for a missing folder, which would fail this assertion, so
                // the loading cache folder must still exist but be empty.
                assertArrayEquals(new String[0], leftover.list());
                assertArrayEquals(published("lesson1/board.js"), served("course/proj1/lesson1/board.js"));
            }
        } finally {
            // Restored so that later tests run with the handler they had before.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void ternimateStopsARunAndASecondStartIsRefused() throws Exception {
        // The first call starts a run. The second one, for lesson2, comes while that run is going,
        // and is answered at once with RUNNING_NOW.
        AppHarness.androidapp().courseDownload("update", LESSON1, "loading", false);
        AppHarness.androidapp().courseDownload("update", LESSON1.replace("lesson1", "lesson2"), "loading", false);
        assertEquals("RUNNING_NOW", answer().getString("info"));

        // The action echoes back as "ternimate", and no lesson1 index.html is left installed.
        JSONObject stopped = runToEnd("ternimate", LESSON1, false);
        assertEquals("ternimate", stopped.getString("action"));
        assertFalse(new File(BaseConfig.getCoursepath(), "proj1/lesson1/index.html").exists());
        // the next run is not refused
        assertEquals("succeed", runToEnd("update", LESSON1, false).getString("action"));
    }

    @Test
    public void badUrlsAreRefused() throws Exception {
        // Both refusals are answered at once, without running the looper: a URL with no course
        // path, and a loading name that climbs out of the course folder with "..".
        AppHarness.androidapp().courseDownload("update", "http://127.0.0.1:8765/index.html", "loading", false);
        assertTrue(answer().getString("info").startsWith("bad url"));
        AppHarness.androidapp().courseDownload("update", LESSON1, "../../../../elsewhere", false);
        assertTrue(answer().getString("info").startsWith("bad url"));
    }

    @Test
    public void aNinthLessonRemovesTheLeastRecentlyUsed() throws Exception {
        // Eight lessons, old0 to old7, are set up with hash metas and times 1000 to 1007 in
        // .caches.json, so old0 holds the oldest time.
        File root = BaseConfig.getCoursepath();
        JSONObject caches = new JSONObject();
        for (int i = 0; i < 8; i++) {
            File lesson = new File(root, "proj1/old" + i);
            lesson.mkdirs();
            Files.write(new File(lesson, ".dir.hash.meta").toPath(), "h".getBytes(StandardCharsets.UTF_8));
            caches.put("proj1/old" + i, 1000L + i);
        }
        Files.write(new File(root, ".caches.json").toPath(), caches.toString().getBytes(StandardCharsets.UTF_8));

        // After the ninth lesson the index still has eight entries: old0 is gone from both the
        // JSON and the disk, old1 stays, and lesson1 has been added.
        assertEquals("succeed", runToEnd("update", LESSON1, false).getString("action"));
        JSONObject kept = new JSONObject(new String(Files.readAllBytes(new File(root, ".caches.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(8, kept.length());
        assertFalse(kept.has("proj1/old0"));
        assertTrue(kept.has("proj1/lesson1"));
        assertFalse(new File(root, "proj1/old0/.dir.hash.meta").exists());
        assertTrue(new File(root, "proj1/old1/.dir.hash.meta").exists());
    }
}
