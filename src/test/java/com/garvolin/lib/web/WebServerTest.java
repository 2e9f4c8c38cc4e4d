/*
 * Starts WebServer and WebServerWithRedirect on free ports, fetches over HTTP/1.1 with the JDK
 * HttpClient, and checks the response and that stop() returns within five seconds. Files are
 * served from a temp folder or, with a package path as base, from the class path. The redirect
 * server reads a tab-separated table of path and target, matches entries such as /docs/.* as
 * patterns, and picks up a rewritten table once its file's modification time changes. With https
 * forced, it sends a path outside the table to the https base URL.
 */
package com.garvolin.lib.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebServerTest {
    /**
     * Pinning HTTP/1.1 stops the client from asking for an HTTP/2 upgrade on plain http requests.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * The system picks a free port for a throwaway socket, which is closed before the port is
     * handed to the server to bind.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static HttpResponse<byte[]> get(int port, String uri) throws Exception {
        // The 10-second timeout makes a server that never answers fail the test instead of
        // blocking it.
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + uri)).timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** Starts a server on basePath, fetches uri and stops it; stop() must return. */
    private static byte[] fetch(String basePath, String uri) throws Exception {
        int port = freePort();
        WebServer server = new WebServer(port, 0, basePath);
        server.start();
        try {
            HttpResponse<byte[]> response = get(port, uri);
            assertEquals(200, response.statusCode());
            return response.body();
        } finally {
            // assertTimeoutPreemptively runs stop on another thread and fails after five seconds,
            // so a stop that never returns cannot hang the run, and afterwards isHttpStarted must
            // be false.
            assertTimeoutPreemptively(Duration.ofSeconds(5), server::stop);
            assertFalse(server.isHttpStarted());
        }
    }

    @Test
    void servesFilesFromTheFileSystemAndTheClassPath(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("index.html"), "<h1>hi</h1>");
        assertEquals("<h1>hi</h1>", new String(fetch(dir.toString(), "/")));
        // A query string does not change which file / maps to.
        assertEquals("<h1>hi</h1>", new String(fetch(dir.toString(), "/?lang=en")));
        try (var resource = getClass().getResourceAsStream("WebServerTest.class")) {
            // With a package path as base, the test's own compiled class is served and compared
            // byte for byte with the class path resource.
            assertArrayEquals(resource.readAllBytes(), fetch("com/garvolin/lib/web", "/WebServerTest.class"));
        }
    }

    @Test
    void redirectsFromTheTableReloadedWhenItsFileChangesAndForcesHttps(@TempDir Path dir) throws Exception {
        // Each line is a source path, a tab and the redirect target.
        File table = Files.writeString(dir.resolve("redirects.txt"), "/old.html\thttp://localhost/new.html\n").toFile();
        Files.writeString(dir.resolve("index.html"), "<h1>hi</h1>");
        int port = freePort();
        WebServerWithRedirect server = new WebServerWithRedirect(port, 0, dir.toString(), table);
        server.setIsForceHttps(true);
        server.setHttpsRedirectBaseUrl("https://localhost:8443");
        server.start();
        try {
            // With https forced, a path outside the table goes to the https base URL with the path
            // kept.
            assertEquals("https://localhost:8443/index.html", get(port, "/index.html").headers().firstValue("Location").orElse(null));
            HttpResponse<byte[]> exact = get(port, "/old.html");
            assertEquals(302, exact.statusCode());
            assertEquals("http://localhost/new.html", exact.headers().firstValue("Location").orElse(null));

            // The unbalanced bracket in /a[1.html must not stop the /docs/.* entry after it from
            // working as a pattern.
            Files.writeString(table.toPath(), "/a[1.html\thttp://localhost/a1.html\n/docs/.*\thttp://localhost/docs/\n");
            // Moving the modification time 2 seconds forward makes the rewrite visible even if it
            // landed within the file system's timestamp resolution.
            table.setLastModified(table.lastModified() + 2000);
            assertEquals("http://localhost/docs/", get(port, "/docs/a.pdf").headers().firstValue("Location").orElse(null));
        } finally {
            assertTimeoutPreemptively(Duration.ofSeconds(5), server::stop);
        }
    }
}
