/*
 * Utilities for an HTTP-based file updater. They fetch text over HTTP or HTTPS in up to three
 * attempts and download to a file while computing an MD5 hex digest. They also read and write
 * UTF-8 text and flat JSON string maps, hash local files, prune a directory tree and move files.
 * Downloads hash the raw network bytes before they enter the wrapped output stream, while
 * readFileMD5 hashes bytes coming out of the wrapped input stream, so the two digests agree when
 * the wrappers undo each other. Failures are logged and returned as "", false or an empty map
 * instead of being thrown.
 */
package com.landedor.httpupdater;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class HttpUpdaterUtils {

    private static final String HEX_CHARS = "0123456789abcdef";
    private static final int http_retry_count = 3;

    /**
     * Built once when the class loads, and both HTTP helpers install its socket factory on HTTPS
     * connections; if building it fails, the RuntimeException stops the class from loading.
     */
    public static final SSLContext sslcontext = createSSLContext();

    private static SSLContext createSSLContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // default key managers, trust managers and random source
            sslContext.init(null, null, null);
            return sslContext;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Any failure, including a missing file, yields "", which buildMetaItems then turns into an
     * empty map.
     */
    public static String readStringFromFile(File file) {
        try (InputStream is = new FileInputStream(file)) {
            byte[] buffer = new byte[1024];
            int len;
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                while (true) {
                    len = is.read(buffer);
                    if (-1 == len) {
                        break;
                    }
                    os.write(buffer, 0, len);
                }
                return os.toString("UTF-8");
            }
        } catch (Exception e) {
            Log.i("httpupdate", "readStringFromFile " + file, e);
            return "";
        }
    }

    /**
     * Each attempt opens a fresh connection, and an exception ends that attempt only. Error status
     * codes make getInputStream throw, so they also count as failed attempts. After three failures
     * the result is "", which cannot be told apart from an empty body.
     */
    static String httpGetString(String url) {
        byte[] buffer = new byte[1024];
        int len;
        for(int i = 0; i < http_retry_count; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Each call reaches the server instead of being answered from a response cache.
                connection.setUseCaches(false);
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslcontext.getSocketFactory());
                }
                connection.connect();
                try (InputStream is = connection.getInputStream()) {
                    try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                        while (true) {
                            len = is.read(buffer);
                            if (-1 == len) {
                                break;
                            }
                            os.write(buffer, 0, len);
                        }
                        return os.toString("UTF-8");
                    }
                }
            } catch (Exception e) {
                Log.i("httpupdate", "httpGetString " + url, e);
            }
        }
        return "";
    }

    /**
     * FileOutputStream truncates an existing file, so the content replaces it entirely.
     */
    public static boolean saveStringToFile(File file, String content) {
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            Log.i("httpupdate", "saveStringToFile " + file, e);
            return false;
        }
    }

    static boolean saveMetaItemsToFile(File file, Map<String, String> itemMap) {
        try {
            return saveStringToFile(file, new JSONObject(itemMap).toString());
        } catch (Exception e) {
            Log.i("httpupdate", "saveJSONToFile " + file, e);
            return false;
        }
    }

    /**
     * Malformed or empty input, or any failing value lookup, gives an empty map; a successful
     * parse gives an unmodifiable copy of every top-level key.
     */
    static Map<String, String> buildMetaItems(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Map<String, String> itemMap = new HashMap<>();
            Iterator<String> iterator = jsonObject.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                itemMap.put(key, jsonObject.getString(key));
            }
            return Collections.unmodifiableMap(itemMap);
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    /**
     * A directory's metadata sits in ".dir.files.meta" directly under it, and a missing or
     * unparsable file reads as no entries.
     */
    static Map<String, String> getLocalFilesMeta(File rootFile) {
        return buildMetaItems(readStringFromFile(new File(rootFile, ".dir.files.meta")));
    }

    /**
     * Each attempt reopens the target, truncating bytes left by an earlier failed attempt, and
     * starts a new digest. A success returns 32 lowercase hex characters; three failures return
     * "".
     */
    static String httpDownLoad(String url, File file, StreamWrap streamWrap) {
        file.getParentFile().mkdirs();
        byte[] buffer = new byte[1024];
        int len;
        for(int i = 0; i < http_retry_count; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslcontext.getSocketFactory());
                }
                connection.connect();
                try (InputStream is = connection.getInputStream()) {
                    try (OutputStream os = streamWrap.wrap(new FileOutputStream(file))) {
                        MessageDigest md5 = MessageDigest.getInstance("MD5");
                        while (true) {
                            len = is.read(buffer);
                            if (-1 == len) {
                                break;
                            }
                            // The digest is updated before the write, so it covers the bytes as
                            // received, not what the wrapper writes to disk.
                            md5.update(buffer, 0, len);
                            os.write(buffer, 0, len);
                        }
                        return toHexString(md5.digest());
                    }
                }
            } catch (Exception e) {
                Log.i("httpupdate", "httpDownLoad " + url, e);
            }
        }
        return "";
    }

    /**
     * Returns the hex MD5 of the bytes read through the wrapper, or "" if opening or reading
     * fails.
     */
    static String readFileMD5(File file, StreamWrap streamWrap) {
        byte[] buffer = new byte[1024];
        try (InputStream is = streamWrap.wrap(new FileInputStream(file))) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            while (true) {
                int len = is.read(buffer);
                if (-1 == len) {
                    break;
                }
                md5.update(buffer, 0, len);
            }
            return toHexString(md5.digest());
        } catch (Exception e) {
            Log.i("httpupdate", "readFileMD5 " + file, e);
            return "";
        }
    }

    public static String toHexString(byte[] arr) {
        return toHexString(arr, 0, arr.length);
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. Masking with 15 removes sign
     * extension: byte 0xff shifts to -1, and -1 & 15 is 15, giving "ff". Byte 0x0a gives "0a".
     */
    public static String toHexString(byte[] arr, int off, int len) {
        StringBuilder str = new StringBuilder();
        for(int i = off; i < off + len; ++i) {
            str.append(HEX_CHARS.charAt((arr[i] >> 4) & 15));
            str.append(HEX_CHARS.charAt(arr[i] & 15));
        }
        return str.toString();
    }

    /**
     * With a null predicate, everything below rootFile is deleted, children before their directory
     * so the directory is empty when deleted; rootFile itself stays. With a predicate, only plain
     * files are tested and deleted, and directories remain even if emptied.
     */
    private static void _removeDirectoryFiles(File rootFile, String rootPath, FileNamePredicate predicate) {
        File[] files = rootFile.listFiles();
        if(null == files) {
            return;
        }
        for(File file: files) {
            if(file.isDirectory()) {
                _removeDirectoryFiles(file, rootPath, predicate);
                if(null == predicate) {
                    file.delete();
                }
            } else if(null == predicate) {
                file.delete();
            } else {
                try {
                    // The name is the path relative to the root: for root /data/u and file
                    // /data/u/a/b.txt it is "a/b.txt".
                    String name = file.getCanonicalPath().substring(rootPath.length() + 1);
                    // Only the meta files at the root level match, since deeper names carry their
                    // directory prefix. The check is case-insensitive, and it is skipped entirely
                    // when the predicate is null.
                    switch (name.toLowerCase()) {
                        case ".dir.files.meta":
                        case ".dir.hash.meta":
                            // Inside a switch, continue moves to the next file of the loop, so
                            // these files never reach the predicate.
                            continue;
                    }
                    if(predicate.test(name)) {// remove file
                        file.delete();
                    }
                } catch (IOException e) {
                    Log.w("httpupdate", "_removeDirectoryFiles " + rootFile, e);
                }
            }
        }
    }

    /**
     * The root's canonical path is computed once, so every relative name can be cut from it by
     * length.
     */
    public static void removeDirectoryFiles(File rootFile, FileNamePredicate predicate) {
        try {
            _removeDirectoryFiles(rootFile, rootFile.getCanonicalPath(), predicate);
        } catch (IOException e) {
            Log.w("httpupdate", "removeDirectoryFiles " + rootFile, e);
        }
    }

    /**
     * Rename is tried first. If it fails, for example across file systems, the bytes are copied
     * and the source is deleted only after the copy finishes without an exception.
     */
    static boolean moveFile(File sourceFile, File targetFile) {
        targetFile.getParentFile().mkdirs();
        if(sourceFile.renameTo(targetFile)) {
            return true;
        }
        byte[] buffer = new byte[1024];
        int len;
        try (InputStream is = new FileInputStream(sourceFile)) {
            try (OutputStream os = new FileOutputStream(targetFile)) {
                while (true) {
                    len = is.read(buffer);
                    if (-1 == len) {
                        break;
                    }
                    os.write(buffer, 0, len);
                }
            }
        } catch (Exception e) {
            Log.i("httpupdate", "moveFile " + sourceFile + " => " + targetFile, e);
            return false;
        }
        sourceFile.delete();
        return true;
    }

    /**
     * Receives a file's root-relative path and returns true when that file should be deleted.
     */
    interface FileNamePredicate {
        boolean test(String name);
    }
}
