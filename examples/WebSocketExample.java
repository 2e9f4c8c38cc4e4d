import com.garvolin.lib.web.WebSocketClient;
import com.garvolin.lib.web.WebSocketServer;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

/** A WebSocketClient and a WebSocketServer exchange a text and a binary frame, then the client closes. */
public class WebSocketExample {
    /** The caller's part: read the upgrade request and answer it, then hand the socket to WebSocketServer. */
    static WebSocketServer accept(ServerSocket listener) throws Exception {
        Socket s = listener.accept();
        InputStream in = s.getInputStream();
        String key = null, line = "";
        for (int c; (c = in.read()) >= 0 && !(c == '\n' && line.isBlank()); ) {
            if (c != '\n') { line += (char) c; continue; }
            if (line.toLowerCase().startsWith("sec-websocket-key:")) key = line.substring(18).trim();
            line = "";
        }
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes());
        s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(sha1) + "\r\nSec-WebSocket-Protocol: demo\r\n\r\n").getBytes());
        return new WebSocketServer(s, "demo");
    }

    public static void main(String[] args) throws Exception {
        ServerSocket listener = new ServerSocket(0);
        Thread server = new Thread(() -> {
            try {
                WebSocketServer ws = accept(listener);
                String text = new String(ws.getInputStream().readNBytes(5));
                ws.setTextMode(true);
                ws.getOutputStream().write(text.toUpperCase().getBytes());
                byte[] bin = ws.getInputStream().readNBytes(3);
                ws.setTextMode(false);
                ws.getOutputStream().write(new byte[] {bin[2], bin[1], bin[0]});
                System.out.println("==> server: got \"" + text + "\" and " + Arrays.toString(bin) + ", then read() = " + ws.getInputStream().read());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();

        WebSocketClient client = new WebSocketClient("demo");
        client.connect("localhost", listener.getLocalPort());
        client.setTextMode(true);
        client.getOutputStream().write("hello".getBytes());
        System.out.println("==> client: text reply \"" + new String(client.getInputStream().readNBytes(5)) + "\"");
        client.setTextMode(false);
        client.getOutputStream().write(new byte[] {1, 2, 3});
        System.out.println("==> client: binary reply " + Arrays.toString(client.getInputStream().readNBytes(3)));
        client.close();
        server.join();
        listener.close();
    }
}
