/*
 * Loads the native gnugo library and passes SGF text through uniquely named temporary files in the
 * app cache directory. Each helper returns or takes a canonical path, and the reading helper
 * deletes the file once it has read it.
 */
package com.landedor.tools.gnugo;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public final class Gnugo {
    static {
        // Runs once, when the class is first used, so the native methods are bound before any
        // call.
        System.loadLibrary("gnugo");
    }

    private Gnugo() {

    }

    private static File randTemFile(Context context) throws IOException {
        return File.createTempFile("gnugo", ".sgf", context.getCacheDir());
    }

    public static String randTempFileName(Context context) throws IOException {
        return randTemFile(context).getCanonicalPath();
    }

    public static String readTempFileContentAndRemoveIt(String fileName) throws IOException {
        final File file = new File(fileName);
        final byte[] bytes = Files.readAllBytes(file.toPath());
        // The delete result is ignored, so the text is returned even if the file remains.
        file.delete();
        String text = new String(bytes, StandardCharsets.UTF_8);
        Log.i("GNUGO", "readTempFileContentAndRemoveIt text " + text);
        return text;
    }

    public static String randTempFileAndSaveContent(Context context, String content) throws IOException {
        File file = randTemFile(context);
        // createTempFile already created an empty file, so TRUNCATE_EXISTING simply overwrites it.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        return file.getCanonicalPath();
    }

    public static void removeTempFile(String fileName) throws IOException {
        new File(fileName).delete();
    }

    public static native void initEngine();
    public static native String process(Context context, String content);
}
