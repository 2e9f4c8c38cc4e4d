/*
 * Stand-in for the update server that Updater / UpdaterFx (com.garvolin.lib.updater,
 * com.garvolin.lib.fx.updater) ask at every start: it serves the files of one folder over plain
 * HTTP, GET <url>/<name>, such as the releases list (ReleasesPowerCMC.xml or ReleasesWiposPlan.xml)
 * and the installers that list names. Point the program at it with -Dupdater.url (README, "Update
 * server stand-in"). --rate slows the sending down, so the download progress can be watched.
 *
 *   java stubs/updateserver/UpdateServer.java --port 8097 --dir stubs/updateserver/newest-1.7.0 [--rate 1024]
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {

	private final HttpServer mServer;

	/**
	 * @param port TCP port on the loopback address, 0 for a free one
	 * @param dir folder whose files are served
	 * @param bytesPerSecond sending speed, 0 for no limit
	 */
	public UpdateServer(int port, Path dir, int bytesPerSecond) throws IOException {
		Path root = dir.toAbsolutePath().normalize();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", exchange -> serve(exchange, root, bytesPerSecond));
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private static void serve(HttpExchange exchange, Path root, int bytesPerSecond) throws IOException {
		Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		try (exchange) {
			if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> 404");
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			long length = Files.size(file);
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> 200, " + length + " bytes");
			exchange.sendResponseHeaders(200, length);
			// Chunks of a tenth of the rate, one every 100 ms.
			byte[] buffer = new byte[bytesPerSecond > 0 ? Math.max(1, bytesPerSecond / 10) : 8192];
			try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					out.flush();
					if (bytesPerSecond > 0) {
						Thread.sleep(100);
					}
				}
			} catch (IOException | InterruptedException e) {
				System.out.println(exchange.getRequestURI() + " broken off: " + e);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = 8097;
		int rate = 0;
		Path dir = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--port" -> port = Integer.parseInt(args[i + 1]);
			case "--dir" -> dir = Path.of(args[i + 1]);
			case "--rate" -> rate = Integer.parseInt(args[i + 1]);
			default -> throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		if (dir == null) {
			System.out.println("Usage: UpdateServer --dir <folder> [--port 8097] [--rate <bytes per second>]");
			return;
		}
		UpdateServer server = new UpdateServer(port, dir, rate);
		System.out.println("Update server stand-in: " + dir.toAbsolutePath().normalize() + " at http://localhost:" + server.getPort());
	}
}
