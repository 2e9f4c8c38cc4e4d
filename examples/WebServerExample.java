import com.garvolin.lib.web.WebServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/** Serves a folder over HTTP and, with a keystore given to the JVM (javax.net.ssl.keyStore), HTTPS. */
public class WebServerExample {
    public static void main(String[] args) throws Exception {
        Path dir = Files.createTempDirectory("web-example");
        Files.writeString(dir.resolve("index.html"), "<h1>Hello from WebServer</h1>");
        boolean https = System.getProperty("javax.net.ssl.keyStore") != null;
        WebServer server = new WebServer(18080, https ? 18443 : 0, dir.toString());
        server.start();
        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        for (String url : https ? new String[] {"http://localhost:18080/", "https://localhost:18443/"} : new String[] {"http://localhost:18080/"}) {
            HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
            System.out.println("==> " + url + " " + r.statusCode() + " " + r.body());
        }
        server.stop();
        System.out.println("==> stopped: http " + server.isHttpStarted() + ", https " + server.isHttpsStarted());
    }
}
