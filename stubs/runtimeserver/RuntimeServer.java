/*
 * Stand-in for the runtime bundle server, which can't be had here. Written from GpHttpClient's side
 * of the exchange: HEAD and GET at any path, the Authorization header checked against the runtime
 * key, and the bundle file read at each request, so editing the file publishes a new bundle.
 *
 * Run: java stubs/runtimeserver/RuntimeServer.java PORT RUNTIME_KEY BUNDLE_FILE
 */
package runtimeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public final class RuntimeServer {
    private final HttpServer server;
    private final String runtimeKey;
    private final Path bundleFile;
    /** ETag of each distinct content served so far, with the bundle version it was given. */
    private final Map<String, Integer> versions = new HashMap<>();

    private RuntimeServer(int port, String runtimeKey, Path bundleFile) throws IOException {
        this.runtimeKey = runtimeKey;
        this.bundleFile = bundleFile;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Binds 127.0.0.1 at the port (0 takes a free one) and starts serving. */
    public static RuntimeServer start(int port, String runtimeKey, Path bundleFile) throws IOException {
        RuntimeServer s = new RuntimeServer(port, runtimeKey, bundleFile);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            if (!runtimeKey.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.sendResponseHeaders(401, -1);
                return;
            }
            if (!Files.exists(bundleFile)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(bundleFile);
            String etag = "\"" + HexFormat.of().formatHex(sha256(body)) + "\"";
            int version;
            synchronized (versions) {
                version = versions.computeIfAbsent(etag, k -> versions.size() + 1);
            }
            var headers = ex.getResponseHeaders();
            headers.set("ETag", etag);
            headers.set("x-gp-bundle-version", String.valueOf(version));
            headers.set("x-gp-updated-at", Files.getLastModifiedTime(bundleFile).toInstant().toString());

            if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                ex.sendResponseHeaders(304, -1);
                return;
            }
            if (method.equals("HEAD")) {
                ex.sendResponseHeaders(200, -1);
                return;
            }
            headers.set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/runtimeserver/RuntimeServer.java PORT RUNTIME_KEY BUNDLE_FILE");
            System.exit(2);
        }
        RuntimeServer s = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
        System.out.println("Runtime server stand-in serving " + Path.of(args[2]) + " at " + s.baseUrl());
    }
}
