import com.garvolin.lib.web.WebServerWithRedirect;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/** Redirects from a tab-separated table (exact and regex keys, reloaded on change) and force-HTTPS. */
public class WebServerWithRedirectExample {
    static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    static void get(int port, String uri) throws Exception {
        HttpResponse<String> r = CLIENT.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + uri)).build(),
                HttpResponse.BodyHandlers.ofString());
        System.out.println("==> " + uri + " -> " + r.statusCode() + " " + r.headers().firstValue("Location").orElse(""));
    }

    public static void main(String[] args) throws Exception {
        Path dir = Files.createTempDirectory("redirect-example");
        Files.writeString(dir.resolve("index.html"), "<h1>Hello</h1>");
        Path table = Files.writeString(dir.resolve("redirects.txt"), "/old.html\thttps://www.example/new.html\n");
        int port = 8081;
        WebServerWithRedirect server = new WebServerWithRedirect(port, 0, dir.toString(), table.toFile());
        server.setIsForceHttps(true);
        server.setHttpsRedirectBaseUrl("https://localhost:8443");
        server.start();
        get(port, "/old.html");    // exact key
        get(port, "/index.html");  // a file: forced to HTTPS
        Files.writeString(table, "/old.html\thttps://www.example/new.html\n/docs/.*\thttps://docs.example/\n");
        table.toFile().setLastModified(System.currentTimeMillis() + 2000);
        get(port, "/docs/a.pdf");  // regex key, added to the file while running
        server.stop();
    }
}
