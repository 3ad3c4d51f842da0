/*
 * Runs a two-stage course download through HttpUpdater: first the shared "loading" folder, then
 * the lesson folder, each into its own save and cache folder under the course roots. startUpdate
 * or startRepair checks the course URL through buildConfig, which fills loadingconfig,
 * courseconfig and urlinfo. The updaterNotify callbacks then start the second stage from
 * onUpdateDone or onRepairDone and finish with done. Each progress, error, success or termination
 * report is a JSON string built by buildRespose and passed to the caller's Consumer. After
 * success, resetCaches records the lesson in .caches.json and prunes lesson folders, and only one
 * run at a time is allowed, tracked by a non-null updater.
 */
package com.landedor.go.android;

import android.util.Log;

import com.landedor.baseapp.R;
import com.landedor.httpupdater.HttpUpdater;
import com.landedor.httpupdater.HttpUpdaterError;
import com.landedor.httpupdater.HttpUpdaterNotify;
import com.landedor.httpupdater.HttpUpdaterProgress;
import com.landedor.httpupdater.HttpUpdaterUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CourseUpdater {
    public static final String TAG = "sttungo";

    /**
     * Single shared instance, so all the state below belongs to the one run in progress.
     */
    private static final CourseUpdater instance = new CourseUpdater();

    public static CourseUpdater getInstance() {
        return instance;
    }

    /**
     * Parts of a course URL as split by buildURLInfo: the project, lesson and file names plus the
     * two base URLs the updater downloads from.
     */
    public interface UpdaterURLInfo {
        String getProjectName();
        String getLessionName();
        String getFileName();

        String getCourseURL();
        String getLoadingURL();
    }

    /**
     * Non-null while a run is active; startUpdate, startRepair and buildConfig answer
     * "RUNNING_NOW" instead of starting until cleanrUp sets it back to null.
     */
    private HttpUpdater updater = null;
    /**
     * Receives every JSON response for the active run; it is set at start and cleared together
     * with updater.
     */
    private Consumer<String> notify;
    private UpdaterURLInfo urlinfo = null;

    /**
     * Config for the first stage; it is nulled when that stage finishes, which is how the done
     * callbacks tell the two stages apart.
     */
    private UpdaterConfig loadingconfig = null;
    /**
     * Config for the second stage; it is nulled once the whole run succeeds, so onCleanup then
     * sees both configs null.
     */
    private UpdaterConfig courseconfig  = null;

    /**
     * Stage name, "loading" or "course", sent as the action of progress responses so the page can
     * tell which folder is being fetched.
     */
    private String current  = "";

    private CourseUpdater() {

    }

    private String getString(int id) {
        return LandedorApplication.getInstance().getApplicationContext().getString(id);
    }

    private void processNotify(double process, String info) {
        String respone = buildRespose(current, process, info);
        notify.accept(respone);
    }

    /**
     * Turns HttpUpdater callbacks into responses and drives the switch from the loading stage to
     * the course stage.
     */
    private final HttpUpdaterNotify updaterNotify = new HttpUpdaterNotify() {
        // Item count from the latest begin phase, used as the divisor for per-item progress.
        private int updatedownloadcount = 0;

        @Override
        public void onBegin() {
            String info = getString(R.string.update_begin);
            processNotify(0, info);
        }

        @Override
        public final void onQueryMetwork() {
            HttpUpdater u = updater;
            if (u != null) {
                u.networkContinue();
            }
        }

        @Override
        public void onError(HttpUpdaterError e, String url) {
            String message = String.format(getString(R.string.update_error), e, url);
            String res = buildRespose("error", 0., message);
            notify.accept(res);

            // Clears updater and notify so a new run can start.
            cleanrUp();
        }

        @Override
        public void onProgress(HttpUpdaterProgress phase, int start, String info) {
            String message;
            int progress = 900;
            switch (phase) {
                case HP_DOWNLOAD_HASHMETA:
                    message = getString(R.string.update_down_hashmeta);
                    progress = 100;
                    break;
                case HP_COMPARE_META:
                    message = getString(R.string.update_compare_meta);
                    progress = 200;
                    break;
                case HP_DOWNLOAD_BEAGIN:
                    updatedownloadcount = start;
                    message = getString(R.string.update_download_begin);
                    progress = 300;
                    break;
                case HP_DOWNLOAD_PROCESS:
                    if (updatedownloadcount > 0) {
                        // Integer arithmetic: with 10 items begun and start 5 this gives 300 +
                        // 1500 / 10 = 450, which is reported as 0.45.
                        progress = 300 + (300 * start / updatedownloadcount);
                    }
                    else {
                        // With no item count, the download step is shown as complete at 600.
                        progress = 600;
                    }
                    message = String.format(getString(R.string.update_download_process), info);
                    break;
                case HP_UPDATE_BEGIN:
                    updatedownloadcount = start;
                    message = getString(R.string.update_update_begin);
                    progress = 600;
                    break;
                case HP_UPDATE_FILES:
                    if (updatedownloadcount > 0) {
                        // Without an item count this keeps the default of 900.
                        progress = 600 + (300 * start / updatedownloadcount);
                    }
                    message = String.format(getString(R.string.update_update_process), info);
                    break;
                case HP_UNZIP_LOCAL_DATA:
                    message = getString(R.string.update_unzip_local);
                    // Unpacking local data reports an early 10, which is sent as 0.01.
                    progress = 10;
                    break;
                case HP_REPAIR_BEAGIN:
                    updatedownloadcount = start;
                    message = getString(R.string.update_repair_begin);
                    progress = 300;
                    break;
                case HP_REPAIR_PROCESS:
                    if (updatedownloadcount > 0) {
                        progress = 300 + (300 * start / updatedownloadcount);
                    }
                    else {
                        progress = 600;
                    }
                    message = String.format(getString(R.string.update_repaire_process), info);
                    break;
                default:
                    return;
            }

            processNotify(progress / 1000., message);
        }

        @Override
        public void onUpdateDone() {
            // A null loadingconfig means the course stage has just finished, so the run succeeds;
            // otherwise the loading stage is done and the course stage starts as an update.
            if (null == loadingconfig) {
                courseconfig = null;
                done();
            }
            else {
                loadingconfig = null;
                next(false);
            }
        }

        @Override
        public void onRepairDone() {
            // Same stage switch as onUpdateDone, except that the course stage continues as a
            // repair.
            if (null == loadingconfig) {
                courseconfig = null;
                done();
            }
            else {
                loadingconfig = null;
                next(true);
            }

        }

        @Override
        public void onCleanup() {
            // Ends the run only after both stages have finished; a cleanup after the first stage
            // keeps updater alive for next.
            if (null == loadingconfig && null == courseconfig) {
                cleanrUp();
            }
        }

        @Override
        public void onTernimate() {
            String res = buildRespose("ternimate", 1., "");
            notify.accept(res);

            cleanrUp();
        }
    };

    /**
     * Starts the second stage with the same HttpUpdater, using the courseconfig that buildConfig
     * set; a thrown exception ends the run with an error response.
     */
    private void next(boolean repair) {
        current = "course";
        try {
            if (repair) {
                updater.tryRepair(courseconfig.rooturl, courseconfig.savepath, courseconfig.cachepath, updaterNotify);
            }
            else {
                updater.tryUpdate(false, courseconfig.rooturl, courseconfig.savepath, courseconfig.cachepath, updaterNotify);
            }
        }
        catch (Exception e) {
            String res = buildRespose("error", 0.0, "exception " + e);
            notify.accept(res);

            cleanrUp();
        }
    }

    /**
     * Releases the active run; after this a new startUpdate or startRepair can go ahead.
     */
    private void cleanrUp() {
        updater = null;
        notify  = null;
    }

    /**
     * Tells the page where to open the lesson: a local address with protocol sttunlocal, host
     * localhost and path course/project/lesson/file, sent as a nested info object.
     */
    private void done() {
        String path = "course/" + urlinfo.getProjectName() +
                "/" + urlinfo.getLessionName() +
                "/" + urlinfo.getFileName();

        Map<String, Object> map = new HashMap<>();
        map.put("protocol", "sttunlocal");
        map.put("host", "localhost");
        map.put("path", path);

        String res = buildRespose("succeed", 0., map);
        notify.accept(res);

        // Must run while urlinfo still holds this lesson, because the cache key is built from it.
        resetCaches();
    }

    /**
     * Entry point for a normal update. If a run is busy, cb gets "RUNNING_NOW" and the active
     * run's notify is left untouched. The loading stage starts at once, and the later stages are
     * driven by updaterNotify.
     */
    public void startUpdate(String course, String loading, Consumer<String> cb) {
        if (null != updater) {
            cb.accept(buildRespose("error", 0., "RUNNING_NOW"));
            return;
        }

        notify = cb;

        // buildConfig reports its own errors through notify, so notify must be set before this
        // call.
        if (!buildConfig(course, loading)) {
            notify = null;
            return;
        }

        try {
            current = "loading";
            updater = new HttpUpdater(BaseConfig.getStoreInner());
            updater.tryUpdate(false, loadingconfig.rooturl, loadingconfig.savepath, loadingconfig.cachepath, updaterNotify);
        }
        catch (Exception e) {
            cb.accept(buildRespose("error", 0., "exception " + course));
            updater = null;
            notify  = null;
        }
    }

    /**
     * Works like startUpdate, but both stages use tryRepair instead of tryUpdate.
     */
    public void startRepair(String course, String loading, Consumer<String> cb) {
        if (null != updater) {
            cb.accept(buildRespose("error", 0., "RUNNING_NOW"));
            return;
        }

        notify = cb;

        if (!buildConfig(course, loading)) {
            notify = null;
            return;
        }

        try {
            current = "loading";
            updater = new HttpUpdater(BaseConfig.getStoreInner());
            updater.tryRepair(loadingconfig.rooturl, loadingconfig.savepath, loadingconfig.cachepath, updaterNotify);
        }
        catch (Exception e) {
            cb.accept(buildRespose("error", 0., "exception " + course));
            updater = null;
            notify  = null;
        }
    }

    /**
     * Checks the URL and derives four folders: the loading and lesson folders under the project,
     * in both the course root and the cache root. Each one must lie strictly inside its root after
     * canonical resolution, so a loading name or URL part such as ".." that escapes the root is
     * answered with "bad url".
     */
    private boolean buildConfig(String course, String loading) {
        if (null != updater) {
            String res = buildRespose("error", 0., "RUNNING_NOW");
            notify.accept(res);
            return false;
        }

        UpdaterURLInfo ui = buildURLInfo(course, loading);

        if (null == ui) {
            String res = buildRespose("error", 0., "bad url " + course);
            notify.accept(res);

            return false;
        }

        final File pject_direct = new File(BaseConfig.getCoursepath(), ui.getProjectName());
        final File pject_cache  = new File(BaseConfig.getCoursecache(), ui.getProjectName());

        final File loading_direct = new File(pject_direct, loading);
        final File loading_cache  = new File(pject_cache,  loading);

        final File lessin_direct = new File(pject_direct, ui.getLessionName());
        final File lessin_cache  = new File(pject_cache,  ui.getLessionName());

        // Appending "." lets canonical resolution turn the root into its plain canonical path for
        // the containment checks.
        final File course_root = new File(BaseConfig.getCoursepath(), ".");
        final File cache_root  = new File(BaseConfig.getCoursecache(), ".");

        if (!isInsideDirectory(course_root, loading_direct) ||
                !isInsideDirectory(course_root, lessin_direct) ||
                !isInsideDirectory(cache_root, loading_cache) ||
                !isInsideDirectory(cache_root, lessin_cache)) {
            String res = buildRespose("error", 0., "bad url " + course);
            notify.accept(res);

            return false;
        }

        // The fields are set only after every check passes, so a rejected call leaves no partial
        // config behind.
        loadingconfig = new UpdaterConfig(ui.getLoadingURL(), loading_direct, loading_cache);
        courseconfig  = new UpdaterConfig(ui.getCourseURL(), lessin_direct, lessin_cache);

        urlinfo = ui;
        return true;
    }

    /**
     * With no active run, it answers at once with a "ternimate" response at process 1; otherwise
     * it asks the updater to stop, and the response comes later from onTernimate.
     */
    public void ternimate(Consumer<String> cb) {
        HttpUpdater u = updater;
        if (null == u) {
            cb.accept(buildRespose("ternimate", 1., ""));
        }
        else {
            u.ternimate();
        }
    }

    /**
     * Keeps at most 8 lessons on disk, keyed by "project/lesson" relative to the course root, each
     * with the time of its last success in milliseconds.
     */
    private void resetCaches() {
        final String lession = urlinfo.getProjectName() + "/" + urlinfo.getLessionName();

        Map<String, Long> c = loadCachesJSON();
        c.put(lession, System.currentTimeMillis());

        {
            Set<String> s = c.keySet();
            // Loops over a copied array of keys so entries can be removed from the map inside the
            // loop.
            String[] removes = s.toArray(new String[] { });
            for (String str : removes) {
                File d = new File(BaseConfig.getCoursepath(), str);
                File h = new File(d, ".dir.hash.meta");

                // A folder without its hash meta file counts as incomplete, so its entry is
                // dropped and its files are removed.
                if (!h.isFile()) {
                    c.remove(str);
                    if (isInsideDirectory(new File(BaseConfig.getCoursepath(), "."), d)) {
                        HttpUpdaterUtils.removeDirectoryFiles(d, null);
                    }
                }
            }
        }

        // Each round evicts the entry with the smallest time; with 10 entries the two oldest are
        // removed and their folders deleted.
        while (c.size() > 8) {
            long     min = 0;
            String select = null;

            for (Map.Entry<String, Long> e : c.entrySet()) {
                if (null == select || e.getValue() < min) {
                    min    = e.getValue();
                    select = e.getKey();
                }
            }

            if (null == select) {
                break;
            }

            c.remove(select);

            File selected = new File(BaseConfig.getCoursepath(), select);
            if (isInsideDirectory(new File(BaseConfig.getCoursepath(), "."), selected)) {
                HttpUpdaterUtils.removeDirectoryFiles(selected, null);
            }
        }

        // Writes the pruned map back to .caches.json.
        saveCahcesJSON(c);

    }

    @SuppressWarnings("unchecked")
    public String buildRespose(String a, double p, Object o) {
        try {
            JSONStringer js = new JSONStringer().object().
                    key("action").value(a).
                    key("process").value(p);

            if (o instanceof Map) {
                js.key("info").object();
                Map<String, Object> map = (Map<String, Object>) o;
                Set<Map.Entry<String, Object> >set =  map.entrySet();
                for (Map.Entry<String, Object> e : set) {
                    js.key(e.getKey()).value(e.getValue());
                }
                js.endObject();
            }
            else {
                js.key("info").value(o);
            }
            return js.endObject().toString();
        }
        catch (JSONException e) {
            Log.w(TAG, "CourseUpdater buildRespos e" + a + " " + p + " " + o, e);
        }

        return "";
    }

    /**
     * Splits the course URL path into file, lesson and project names. For a path
     * /c/proj/v1/lesson1/main.html and loading "load", this gives file main.html, lesson lesson1
     * and project proj (two levels above the lesson). The course URL path becomes
     * /c/proj/v1/lesson1 and the loading URL path /c/proj/v1/load, both keeping scheme, authority
     * and fragment but dropping the query. Returns null if parsing fails or the path is too
     * shallow.
     */
    public static UpdaterURLInfo buildURLInfo(String course, String loading ) {
        try {
            URI uri   = new URI(course);
            File file = new File(uri.getPath());

            final String name_file = file.getName();
            File name_lession_dir = file.getParentFile();
            final String name_lession = name_lession_dir.getName();
            File name_lession_parent = name_lession_dir.getParentFile();
            final String name_pject = name_lession_parent.getParentFile().getName();
            File name_loading_file = new File(name_lession_parent, loading);

            String course_url =  new URI(uri.getScheme(), uri.getAuthority(), name_lession_dir.getPath(), null, uri.getFragment()).toString();
            String loading_url = new URI(uri.getScheme(), uri.getAuthority(), name_loading_file.getPath(), null, uri.getFragment()).toString();

            return new UpdaterURLInfo() {
                @Override
                public String getFileName() {
                    return name_file;
                }

                @Override
                public String getLessionName() {
                    return name_lession;
                }

                @Override
                public String getProjectName() {
                    return name_pject;
                }

                @Override
                public String getCourseURL() {
                    return course_url;
                }

                @Override
                public String getLoadingURL() {
                    return loading_url;
                }
            };
        }
        catch (Exception e) {
            Log.w(TAG, "CourseUpdater buildURLInfo " + course, e);
        }
        return null;
    }

    /**
     * True only when f's canonical path lies below base and is not base itself; the trailing
     * separator in the prefix also rejects siblings whose names merely start with the base name.
     */
    private static boolean isInsideDirectory(File base, File f) {
        try {
            String b = base.getCanonicalPath();
            String p = f.getCanonicalPath();
            String prefix = b.endsWith(File.separator) ? b : b + File.separator;
            return p.startsWith(prefix) && p.length() > prefix.length();
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the cache map from .caches.json; empty content gives an empty map, and a parse error
     * keeps the entries read before it.
     */
    private static Map<String, Long> loadCachesJSON ( ) {
        File file = new File(BaseConfig.getCoursepath(), ".caches.json");
        String content = HttpUpdaterUtils.readStringFromFile(file);

        Map<String, Long> result = new HashMap<>();

        if (content.isEmpty()) {
            return result;
        }

        try {
            JSONObject object = new JSONObject(content);
            final Iterator<String> iterator = object.keys();

            while (iterator.hasNext()) {
                final String key = iterator.next();
                final long   val = object.getLong(key);
                result.put(key, val);
            }
        }
        catch (Exception e) {
            Log.i(TAG, "loadCachesJSON " + content, e);
        }

        return result;
    }

    /**
     * Writes the map as one flat JSON object of key to time; failures are only logged.
     */
    private static void saveCahcesJSON(Map<String, Long> values) {
        try {
            File file = new File(BaseConfig.getCoursepath(), ".caches.json");
            JSONStringer stringer = new JSONStringer().object();
            Set<Map.Entry<String, Long>>set = values.entrySet();
            for (Map.Entry<String, Long> entry : set) {
                stringer.key(entry.getKey()).value(entry.getValue());
            }
            stringer.endObject();

            String content = stringer.toString();

            HttpUpdaterUtils.saveStringToFile(file, content);
        }
        catch (Exception e) {
            Log.w(TAG, "saveCahcesJSON ", e);
        }
    }

    /**
     * Fixed triple of download root URL, save folder and cache folder for one stage.
     */
    private static final class UpdaterConfig {
        public UpdaterConfig(String r, File s, File c) {
            rooturl = r;
            savepath = s;
            cachepath = c;
        }
        final String rooturl;
        final File   savepath;
        final File   cachepath;
    }

}
