/*
 * Stand-in for the app's update server, which can't be had here: a small HTTP server on loopback.
 * A POST to /serverinfo with {"identifier": …} answers the URL of the main bundle and the org for
 * the identifier it serves, and an error for any other. A GET serves the files under its content
 * folder; for any folder, ".dir.files.meta" (JSON: path relative to that folder -> lowercase MD5)
 * and ".dir.hash.meta" (the MD5 of that JSON) are computed from the files it holds at the time of
 * the request.
 * Run on its own: java -cp target/test-classes com.landedor.updateserver.UpdateServer [port [content]]
 */
package com.landedor.updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The constructor binds loopback on the given port and starts serving at once, so stop() is the
 * only teardown. Every request goes through handle, which answers the serverinfo POST and
 * otherwise resolves the path against the canonical content folder, giving 404 for anything that
 * resolves outside it. The listings skip files named like the meta files, sort their keys through
 * a TreeMap and join subfolder names with '/', so one tree gives one JSON and one hash; filesMeta
 * and hashMeta are public and static so matching metadata can be built elsewhere. Any exception
 * becomes a 500 carrying its text.
 */
public final class UpdateServer {
    public static final String FILES_META = ".dir.files.meta";
    public static final String HASH_META = ".dir.hash.meta";
    private static final Pattern IDENTIFIER = Pattern.compile("\"identifier\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;
    private final File content;
    private final String identifier;
    private final String org;

    public UpdateServer(int port, File content, String identifier, String org) throws IOException {
        this.content = content.getCanonicalFile();
        this.identifier = identifier;
        this.org = org;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File content = new File(args.length > 1 ? args[1] : "stubs/update-server/content");
        new UpdateServer(port, content, "com.minetro.go.android", "minetro");
        System.out.println("update server on http://127.0.0.1:" + port + " serving " + content);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && "/serverinfo".equals(path)) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply(exchange, 200, serverInfo(body, exchange).getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(content, path).getCanonicalFile();
            File folder = file.getParentFile();
            if (!(file.getPath() + File.separator).startsWith(content.getPath() + File.separator)) {
                reply(exchange, 404, new byte[0]);
            } else if (FILES_META.equals(file.getName()) && folder.isDirectory()) {
                reply(exchange, 200, filesMeta(folder).getBytes(StandardCharsets.UTF_8));
            } else if (HASH_META.equals(file.getName()) && folder.isDirectory()) {
                reply(exchange, 200, hashMeta(filesMeta(folder)).getBytes(StandardCharsets.UTF_8));
            } else if (file.isFile()) {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String serverInfo(String body, HttpExchange exchange) {
        Matcher m = IDENTIFIER.matcher(body);
        String asked = m.find() ? m.group(1) : "";
        if (!identifier.equals(asked)) {
            return "{\"error\":\"UNKNOWN_IDENTIFIER\",\"message\":\"not served here\",\"errordesc\":" + quote(asked) + "}";
        }
        String main = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/main";
        return "{\"error\":\"SUCCEED\",\"result\":{\"updaterurl\":" + quote(main) + ",\"org\":" + quote(org) + "}}";
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** The JSON object of every file below folder: its path relative to folder -> lowercase MD5. */
    public static String filesMeta(File folder) throws Exception {
        Map<String, String> items = new TreeMap<>();
        collect(folder, "", items);
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : items.entrySet()) {
            sb.append(sb.length() > 1 ? "," : "").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
        }
        return sb.append('}').toString();
    }

    public static String hashMeta(String filesMeta) throws Exception {
        return md5(filesMeta.getBytes(StandardCharsets.UTF_8));
    }

    private static void collect(File folder, String prefix, Map<String, String> items) throws Exception {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory())
                collect(f, prefix + f.getName() + "/", items);
            else if (!FILES_META.equals(f.getName()) && !HASH_META.equals(f.getName()))
                items.put(prefix + f.getName(), md5(Files.readAllBytes(f.toPath())));
        }
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
