/*
 * Keeps a folder of files in step with a server, with the work done on a worker thread. An update
 * fetches a remote hash, and when it differs from the stored one, fetches a name-to-MD5 list,
 * stages changed files in a cache folder, moves them into the save folder and prunes files the
 * list no longer names. A repair instead checks every listed file. tryUpdate and tryRepair store
 * the URL, folders and listener in fields, then start the thread. Every listener call is posted to
 * the main looper. File bodies pass through a StreamWrap that either leaves bytes as they are or
 * applies a CipherMethod.
 */
package com.landedor.httpupdater;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.landedor.go.android.LandedorApplication;
import com.minetro.go.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.net.ssl.SSLContext;

/**
 * One instance holds one run's settings in fields. The worker thread reads rooturl, notify and the
 * folder fields while it runs, and a new tryUpdate or tryRepair overwrites them.
 */
public final class HttpUpdater {
    private URL rooturl;
    private File savepath;
    private File cachepath;
    private HttpUpdaterNotify notify;
    /**
     * Bound to the main looper, so listener callbacks run on the Android main thread whichever
     * thread created the updater.
     */
    private final Handler msghandle = new Handler(Looper.getMainLooper());
    /**
     * True while an update thread is parked after onQueryMetwork; networkContinue clears it under
     * queryworknowmutex.
     */
    private boolean waitqueryworknow;
    private boolean unziplocaldata = true;
    /**
     * Volatile so the worker sees a value set from another thread. It is set only by ternimate and
     * is not cleared by tryUpdate or tryRepair.
     */
    private volatile boolean ternimated = false;
    private final Object queryworknowmutex = new Object();
    /**
     * These names serve both as paths under rooturl and as file names inside savepath and
     * cachepath.
     */
    static final String filesmeta_filename = ".dir.files.meta";
    static final String hashmeta_filename = ".dir.hash.meta";
    public static SSLContext getAllTrustSSLContext() {
        return HttpUpdaterUtils.sslcontext;
    }
    /**
     * The name-to-hash list of a run that finished moving its files, and null otherwise. The run
     * methods read it to decide what to prune.
     */
    private Map<String, String> currentitems;
    /**
     * Chosen once by the constructor and applied to every data file this class reads or writes.
     */
    private final StreamWrap streamwrap;
    /**
     * Files are written and hashed as plain bytes.
     */
    public HttpUpdater() {
        currentitems = null;
        waitqueryworknow = false;
        streamwrap = new StreamWrap() {
            @Override
            public InputStream wrap(InputStream inputStream) {
                return inputStream;
            }
            @Override
            public OutputStream wrap(OutputStream outputStream) {
                return outputStream;
            }
        };
    }
    /**
     * Throws if the key's password file cannot be read or written. Each wrap asks for a new
     * Cipher, so no two streams share cipher state.
     */
    public HttpUpdater(File keyCacheDir) throws Exception {
        currentitems = null;
        waitqueryworknow = false;
        final CipherMethod cipherMethod = CipherMethod.create(keyCacheDir);
        streamwrap = new StreamWrap() {
            @Override
            public OutputStream wrap(OutputStream outputStream) {
                return new CipherOutputStream(outputStream, cipherMethod.getCipher(true));
            }
            @Override
            public InputStream wrap(InputStream inputStream) {
                return new CipherInputStream(inputStream, cipherMethod.getCipher(false));
            }
        };
    }

    /**
     * Posts and returns at once, so callbacks run later and in posting order, possibly after the
     * worker has moved on.
     */
    private void runOnUiThread(Runnable action) {
        msghandle.post(action);
    }

    /**
     * Decrypts the bundled raw resource with the key from BuildAesKey.build(), not with the
     * streamwrap.
     */
    private static InputStream createInputStream() throws Exception {
        InputStream rawis = LandedorApplication.getInstance().getResources().openRawResource(R.raw.data);
        Cipher cipher = Cipher.getInstance(CipherMethodImpl.CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, BuildAesKey.build());
        return new CipherInputStream(rawis, cipher);
    }

    /**
     * Reads the whole file through streamwrap.wrap into memory, then overwrites it with the
     * unwrapped bytes. It returns false and logs a warning on any error. The meta files need this
     * because they are later read and written with readStringFromFile and saveStringToFile, which
     * take no streamwrap.
     */
    private boolean unwrapCipherSaveFile(File filepath, byte[] buffer) {
        try {
            byte[] bytes;
            try (InputStream is = streamwrap.wrap(new FileInputStream(filepath))) {
                try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                    while (true) {
                        int len = is.read(buffer);
                        if (-1 == len) { break; }
                        os.write(buffer, 0, len);
                    }
                    bytes = os.toByteArray();
                }
            }
            try (FileOutputStream os = new FileOutputStream(filepath)) {
                os.write(bytes);
            }
            return true;
        }
        catch (Exception error) {
            Log.w("httpupdate", "unzipLocalData " + filepath, error);
        }
        return false;
    }

    private void unzipLocalData() {
        try {
            // 1024 << 4 is 16384 bytes. The buffer is shared by every entry and by both unwrap
            // calls.
            byte[] buffer = new byte[1024 << 4];
            try (ZipInputStream zipIn = new ZipInputStream(createInputStream(), StandardCharsets.UTF_8)) {
                while (true) {
                    ZipEntry zipEntry = zipIn.getNextEntry();
                    if (null == zipEntry) { break; }
                    // Entry names are taken as relative paths under savepath, and their parent
                    // folders are created first.
                    File unzipfile = new File(savepath, zipEntry.getName());
                    unzipfile.getParentFile().mkdirs();
                    // Written through streamwrap so unpacked files are stored the same way as
                    // downloaded ones. The two meta files are stored this way too, hence the
                    // unwrap afterwards.
                    try (OutputStream os = streamwrap.wrap(new FileOutputStream(unzipfile))) {
                        while (true) {
                            int len = zipIn.read(buffer);
                            if (-1 == len) { break; }
                            os.write(buffer, 0, len);
                        }
                    }
                }
            }
            File filesmeta = new File(savepath, HttpUpdater.filesmeta_filename);
            File hashmeta = new File(savepath, HttpUpdater.hashmeta_filename);
            // The hash meta is unwrapped only after the files meta succeeded.
            if (unwrapCipherSaveFile(filesmeta, buffer)) {
                unwrapCipherSaveFile(hashmeta, buffer);
            }
        } catch (Exception e) {
            // Errors are only logged. runUpdate re-reads the hash file and, if it is still empty,
            // carries on to the download path.
            Log.w("httpupdate", "unzipLocalData", e);
        }
    }

    private void runUpdate() {
        Log.w("httpupdate", "thread begin");
        // Local copies keep this run's folders for clearup even if a later tryUpdate or tryRepair
        // replaces the fields.
        final File savepath = this.savepath;
        final File cachepath = this.cachepath;
        Map<String, String> items = null;
        this.runOnUiThread(this.notify::onBegin);
        this.savepath.mkdirs();
        this.cachepath.mkdirs();
        final File localHashMeta = new File(this.savepath, HttpUpdater.hashmeta_filename);
        String currentHash = HttpUpdaterUtils.readStringFromFile(localHashMeta);
        // An empty stored hash with unziplocaldata set makes the bundled archive the starting
        // point before anything is fetched.
        if (currentHash.isEmpty() && this.unziplocaldata) {
            this.runOnUiThread(() -> notify.onProgress(HttpUpdaterProgress.HP_UNZIP_LOCAL_DATA, 0, ""));
            this.unzipLocalData();
            currentHash = HttpUpdaterUtils.readStringFromFile(localHashMeta);
        }
        // Copied into a final local because the lambda needs an effectively final value and
        // currentHash was reassigned.
        final String currentHashValue = currentHash;
        this.runOnUiThread(() -> notify.onProgress(HttpUpdaterProgress.HP_DOWNLOAD_HASHMETA, 0, currentHashValue));
        // An empty string stands for a failed fetch.
        final String downloadedHash = HttpUpdaterUtils.httpGetString(this.rooturl + "/" + HttpUpdater.hashmeta_filename);
        if (downloadedHash.isEmpty()) {
            this.runOnUiThread(() -> notify.onError(HttpUpdaterError.HE_NET_IO_FAILED, HttpUpdater.hashmeta_filename));
        }
        else {
            // The compare ignores case, so for example "AB12" matches "ab12". A match posts done
            // with items still null, so nothing is pruned.
            if (downloadedHash.equalsIgnoreCase(currentHash)) {
                this.runOnUiThread(this.notify::onUpdateDone);
            }
            else {
                // The flag is set before onQueryMetwork is posted and tested again under the lock.
                // A networkContinue that runs before wait() clears the flag, so the worker skips
                // the wait instead of blocking with no one left to wake it.
                this.waitqueryworknow = true;
                this.runOnUiThread(this.notify::onQueryMetwork);
                synchronized (this.queryworknowmutex) {
                    if (this.waitqueryworknow) {
                        try {
                            this.queryworknowmutex.wait();
                        } catch (InterruptedException e) {
                            // An interrupt ends the run here, with no onCleanup.
                            return;
                        }
                    }
                }
                // items is read whether or not loaded is true. compareHashMeta sets currentitems
                // once all moves are done, so pruning runs even if saving the files meta then
                // fails. The hash is stored only when loaded is true, so the next run compares
                // again.
                final boolean loaded = this.loadFilesHashMeta();
                items = this.currentitems;
                if (loaded) {
                    HttpUpdaterUtils.saveStringToFile(localHashMeta, downloadedHash);
                    this.runOnUiThread(this.notify::onUpdateDone);
                }
            }
        }
        // items is null after any earlier failure, so the cache folder keeps its staged files and
        // its partial meta.
        if (items != null) {
            this.clearup(savepath, cachepath, items);
        }
        this.runOnUiThread(this.notify::onCleanup);
        Log.w("httpupdate", "thread end");
    }

    /**
     * Meant to be called after onQueryMetwork to let the update go on. It does nothing unless a
     * wait is flagged, and it wakes the worker under the same lock the worker waits on.
     */
    public void networkContinue() {
        synchronized (this.queryworknowmutex) {
            if (this.waitqueryworknow) {
                this.waitqueryworknow = false;
                this.queryworknowmutex.notifyAll();
            }
        }
    }

    /** Stops a running update or repair at the next file; it reports onTernimate, then onCleanup. */
    public void ternimate() {
        // Setting the flag before networkContinue means a worker parked at the query wakes, goes
        // on, and then sees the flag at its first per-file check.
        this.ternimated = true;
        this.networkContinue();
    }

    /**
     * Posts onTernimate each time it sees the flag. Callers return right after a true result, so
     * one post is made per run.
     */
    private boolean reportTernimated() {
        if (this.ternimated) {
            this.runOnUiThread(this.notify::onTernimate);
        }
        return this.ternimated;
    }

    /**
     * Unpacks the bundled data when no hash is stored yet.
     */
    public void tryUpdate(String rooturl, File savepath, File cachepath, HttpUpdaterNotify notify) throws IOException {
        this.tryUpdate(true, rooturl, savepath, cachepath, notify);
    }

    /** unzipLocalData: whether an empty install first unpacks the bundled R.raw.data. */
    public void tryUpdate(boolean unzipLocalData, String rooturl, File savepath, File cachepath, HttpUpdaterNotify notify) throws IOException {
        // A malformed rooturl or a failing getCanonicalFile throws here, before any thread starts.
        this.unziplocaldata = unzipLocalData;
        this.currentitems = null;
        this.rooturl = new URL(rooturl);
        this.savepath = savepath.getCanonicalFile();
        this.cachepath = cachepath.getCanonicalFile();
        this.notify = notify;
        // Each call starts a new thread and returns at once. Nothing here waits for or stops an
        // earlier run.
        final Thread thread = new Thread(this::runUpdate);
        thread.setName("http update");
        thread.start();
    }

    /**
     * Returns true only if the changed files were fetched and moved and the new list was saved to
     * savepath.
     */
    private boolean loadFilesHashMeta() {
        final String downloadedMeta = HttpUpdaterUtils.httpGetString(this.rooturl + "/" + HttpUpdater.filesmeta_filename);
        if (downloadedMeta.isEmpty()) {
            this.runOnUiThread(() -> notify.onError(HttpUpdaterError.HE_NET_IO_FAILED, HttpUpdater.filesmeta_filename));
            return false;
        }
        // An empty map is treated as a parse failure, and the raw text is sent with the error.
        final Map<String, String> jsonmap = HttpUpdaterUtils.buildMetaItems(downloadedMeta);
        if (jsonmap.isEmpty()) {
            this.runOnUiThread(() -> notify.onError(HttpUpdaterError.HE_JSON_PARSE, downloadedMeta));
            return false;
        }
        // Passes the list from the server plus the local lists of savepath and cachepath. On
        // success the downloaded text is stored as the save folder's files meta.
        if (this.compareHashMeta(HttpUpdaterUtils.getLocalFilesMeta(this.savepath), jsonmap, HttpUpdaterUtils.getLocalFilesMeta(this.cachepath))) {
            return HttpUpdaterUtils.saveStringToFile(new File(this.savepath, HttpUpdater.filesmeta_filename), downloadedMeta);
        }
        return false;
    }

    /**
     * Runs in two phases: all changed files are first staged in cachepath, and only when every one
     * of them checks out are they moved into savepath. It returns false on stop, download failure
     * or a failed move.
     */
    private boolean compareHashMeta(Map<String,String> localhashmeta, Map<String,String> netfileshash, Map<String,String> cachefileshash) {
        this.runOnUiThread(() -> notify.onProgress(HttpUpdaterProgress.HP_COMPARE_META, 0, ""));
        final List<String> compareedFiles = new ArrayList<>();
        // A file is chosen when its local hash is missing or differs, ignoring case. For example,
        // local {a:"AB12"} against server {a:"ab12", b:"ff"} selects only b.
        for (final Map.Entry<String, String> entry : netfileshash.entrySet()) {
            final String filename = entry.getKey();
            final String newhash = entry.getValue();
            final String currenthash = localhashmeta.get(filename);
            if (null != currenthash && newhash.equalsIgnoreCase(currenthash)) {
                continue;
            }
            compareedFiles.add(filename);
        }
        this.runOnUiThread(() -> notify.onProgress(HttpUpdaterProgress.HP_DOWNLOAD_BEAGIN, compareedFiles.size(), ""));
        boolean downloadfaild = false;
        final Map<String, String> downloadsuccessfileshash = new HashMap<>();
        // step: download files + check md5 (source server) + check md5 (local cache)
        {
            int i = 0;
            for (final String filename : compareedFiles) {
                // Checked before each file, so a file already downloading finishes first. No cache
                // meta is written on this exit.
                if (this.reportTernimated()) {
                    return false;
                }
                // fi freezes the zero-based index for the lambda, since i keeps changing.
                final int fi = i;
                this.runOnUiThread(() -> notify.onProgress(HttpUpdaterProgress.HP_DOWNLOAD_PROCESS, fi, filename));
                ++i;
                final File cachefile = new File(this.cachepath, filename);
                final String currenthash = netfileshash.get(filename);
                // do-while(false) lets break skip the download once the cache copy proves good.
                do {
                    final String cachehash = cachefileshash.get(filename);
                    // A cached file is reused only if the cache list names the target hash and
                    // readFileMD5 on the file itself, with the streamwrap, gives the same hash.
                    if (null != cachehash && cachehash.equalsIgnoreCase(currenthash)) {
                        if (cachehash.equalsIgnoreCase(HttpUpdaterUtils.readFileMD5(cachefile, this.streamwrap))) {
                            downloadsuccessfileshash.put(filename, cachehash);
                            break;
                        }
                    }
                    cachefile.getParentFile().mkdirs();
                    // httpDownLoad writes into cachefile and returns a hash that must match the
                    // listed one. A mismatch marks failure, but the loop keeps going so the other
                    // files are still staged.
                    final String downloadhash = HttpUpdaterUtils.httpDownLoad(this.rooturl + "/" + filename, cachefile, this.streamwrap);
                    if (!downloadhash.equalsIgnoreCase(currenthash)) {
                        downloadfaild = true;
                    }
                    else {
                        downloadsuccessfileshash.put(filename, downloadhash);
                    }
                } while (false);
            }
            // download failed
            if (downloadfaild) {
                // The staged files that checked out are listed under the cache folder's files-meta
                // name before the error is posted.
                final File savefileshash = new File(this.cachepath, HttpUpdater.filesmeta_filename);
                HttpUpdaterUtils.saveMetaItemsToFile(savefileshash, downloadsuccessfileshash);
                this.runOnUiThread(() -> notify.onError(HttpUpdaterError.HE_DOWNLOAD_FILES, ""));
                return false;
            }
        }
        this.runOnUiThread(() -> notify.onProgress(HttpUpdaterProgress.HP_UPDATE_BEGIN, compareedFiles.size(), ""));
        // step: move the downloaded files into place
        {
            int i = 0;
            for (String filename : compareedFiles) {
                final int fi = i;
                this.runOnUiThread(() -> notify.onProgress(HttpUpdaterProgress.HP_UPDATE_FILES, fi, filename));
                ++i;
                {
                    final File realfile = new File(this.savepath, filename);
                    final File cachefile = new File(this.cachepath, filename);
                    realfile.getParentFile().mkdirs();
                    // The old file is deleted to free the target. There is no rollback: a failed
                    // move leaves earlier files already in place and returns false, so the hash is
                    // not stored.
                    realfile.delete();
                    if (!HttpUpdaterUtils.moveFile(cachefile, realfile)) {
                        this.runOnUiThread(() -> notify.onError(HttpUpdaterError.HE_DOWNLOAD_FILES, filename));
                        return false;
                    }
                }
            }
        }
        // Set only after every move succeeded.
        this.currentitems = netfileshash;
        return true;
    }

    /** Takes its run's folders and file list: once done is posted, the next try may reset the fields. */
    private void clearup(File savepath, File cachepath, Map<String, String> items) {
        // Passes no filter for the cache folder, and for savepath a filter that picks names absent
        // from items.
        HttpUpdaterUtils.removeDirectoryFiles(cachepath, null);
        HttpUpdaterUtils.removeDirectoryFiles(savepath, filename -> !items.containsKey(filename));
    }


    /**
     * Same setup as tryUpdate, but it leaves unziplocaldata untouched and never unpacks bundled
     * data.
     */
    public void tryRepair(String rooturl, File savepath, File cachepath, HttpUpdaterNotify notify) throws IOException {
        this.currentitems = null;
        this.rooturl = new URL(rooturl);
        this.savepath = savepath.getCanonicalFile();
        this.cachepath = cachepath.getCanonicalFile();
        this.notify = notify;
        final Thread thread = new Thread(this::runRepair);
        thread.setName("http update");
        thread.start();
    }

    /**
     * Differs from runUpdate in that it skips the local hash compare and the network query. An
     * empty remote hash stops the run before any file is checked. The hash is stored only after a
     * full repair.
     */
    private void runRepair() {
        Log.w("httpupdate", "thread begin");
        final File savepath = this.savepath;
        final File cachepath = this.cachepath;
        Map<String, String> items = null;
        this.runOnUiThread(this.notify::onBegin);
        this.savepath.mkdirs();
        this.cachepath.mkdirs();
        final File localHashMeta = new File(this.savepath, HttpUpdater.hashmeta_filename);
        this.runOnUiThread(() -> notify.onProgress(HttpUpdaterProgress.HP_DOWNLOAD_HASHMETA, 0, ""));
        final String downloadedHash = HttpUpdaterUtils.httpGetString(this.rooturl + "/" + HttpUpdater.hashmeta_filename);
        if (downloadedHash.isEmpty()) {
            this.runOnUiThread(() -> notify.onError(HttpUpdaterError.HE_NET_IO_FAILED, HttpUpdater.hashmeta_filename));
        }
        else {
            if (this.repairNetFilesMeta()) {
                items = this.currentitems;
                HttpUpdaterUtils.saveStringToFile(localHashMeta, downloadedHash);
                this.runOnUiThread(this.notify::onRepairDone);
            }
        }
        if (items != null) {
            this.clearup(savepath, cachepath, items);
        }
        this.runOnUiThread(this.notify::onCleanup);
        Log.w("httpupdate", "thread end");
    }

    /**
     * Checks every listed file by the MD5 of its bytes in savepath rather than by any stored list.
     */
    private boolean repairNetFilesMeta() {
        final String downloadedMeta = HttpUpdaterUtils.httpGetString(this.rooturl + "/" + HttpUpdater.filesmeta_filename);
        if (downloadedMeta.isEmpty()) {
            this.runOnUiThread(() -> notify.onError(HttpUpdaterError.HE_NET_IO_FAILED, HttpUpdater.filesmeta_filename));
            return false;
        }
        final Map<String, String> netfileshash = HttpUpdaterUtils.buildMetaItems(downloadedMeta);
        if (netfileshash.isEmpty()) {
            this.runOnUiThread(() -> notify.onError(HttpUpdaterError.HE_JSON_PARSE, downloadedMeta));
            return false;
        }
        boolean downloadfaild = false;
        final Map<String, String> cachefileshash = HttpUpdaterUtils.getLocalFilesMeta(this.cachepath);
        this.runOnUiThread(() -> notify.onProgress(HttpUpdaterProgress.HP_REPAIR_BEAGIN, netfileshash.size(), ""));
        final Map<String, String> downloadsuccessfileshash = new HashMap<>();
        // step: download files + check md5 (source server) + check md5 (local cache)
        {
            int i = 0;
            for (Map.Entry<String, String> entry : netfileshash.entrySet()) {
                final String filename = entry.getKey();
                final String currenthash = entry.getValue();
                if (this.reportTernimated()) {
                    return false;
                }
                final int fi = i;
                this.runOnUiThread(() -> notify.onProgress(HttpUpdaterProgress.HP_REPAIR_PROCESS, fi, filename));
                ++i;
                do {
                    final File savefile = new File(this.savepath, filename);
                    // A file in savepath whose MD5 already matches is left out of
                    // downloadsuccessfileshash and so is not moved.
                    if (currenthash.equalsIgnoreCase(HttpUpdaterUtils.readFileMD5(savefile, this.streamwrap))) {
                        break;
                    }
                    final File cachefile = new File(this.cachepath, filename);
                    {
                        final String cachehash = cachefileshash.get(filename);
                        if (null != cachehash && cachehash.equalsIgnoreCase(currenthash)) {
                            if (cachehash.equalsIgnoreCase(HttpUpdaterUtils.readFileMD5(cachefile, this.streamwrap))) {
                                downloadsuccessfileshash.put(filename, currenthash);
                                break;
                            }
                        }
                    }
                    final String downloadhash = HttpUpdaterUtils.httpDownLoad(this.rooturl + "/" + filename, cachefile, this.streamwrap);
                    if (!downloadhash.equalsIgnoreCase(currenthash)) {
                        downloadfaild = true;
                    }
                    else {
                        downloadsuccessfileshash.put(filename, currenthash);
                    }
                } while (false);
            }
            // download failed
            if (downloadfaild) {
                final File cachehashmeta = new File(cachepath, HttpUpdater.filesmeta_filename);
                HttpUpdaterUtils.saveMetaItemsToFile(cachehashmeta, downloadsuccessfileshash);
                this.runOnUiThread(() -> notify.onError(HttpUpdaterError.HE_DOWNLOAD_FILES, ""));
                return false;
            }
        }
        // The count here is the number of files to move, not the number listed.
        this.runOnUiThread(() -> notify.onProgress(HttpUpdaterProgress.HP_UPDATE_BEGIN, downloadsuccessfileshash.size(), ""));
        // step: move the downloaded files into place
        {
            int i = 0;
            // HashMap key order is unspecified, so move order and posted indexes need not follow
            // the list.
            for (String filename : downloadsuccessfileshash.keySet()) {
                final int fi = i;
                this.runOnUiThread(() -> notify.onProgress(HttpUpdaterProgress.HP_UPDATE_FILES, fi, filename));
                ++i;
                {
                    final File realfile = new File(this.savepath, filename);
                    final File cachefile = new File(this.cachepath, filename);
                    realfile.delete();
                    realfile.getParentFile().mkdirs();
                    // A failed rename is logged with both paths before the error is posted.
                    if (!cachefile.renameTo(realfile)) {
                        Log.w("httpupdate", "move " + cachefile + "  => " + realfile);
                        this.runOnUiThread(() -> notify.onError(HttpUpdaterError.HE_DOWNLOAD_FILES, filename));
                        return false;
                    }
                }
            }
        }
        final File savefileshash = new File(this.savepath, HttpUpdater.filesmeta_filename);
        // A failed save returns false with no onError. runRepair then neither stores the hash nor
        // posts onRepairDone, and no pruning runs.
        if (!HttpUpdaterUtils.saveStringToFile(savefileshash, downloadedMeta)) {
            return false;
        }
        this.currentitems = netfileshash;
        return true;
    }
}
