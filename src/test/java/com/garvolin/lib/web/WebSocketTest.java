/*
 * Connects WebSocketClient to a WebSocketServer that wraps a socket on which the test itself
 * answered the HTTP upgrade. It checks a text round trip, a 300-byte binary round trip, and that
 * closing the client gives the server end of stream. The server side runs in a CompletableFuture
 * on another thread, both ends use the subprotocol t, and each end calls setTextMode before
 * writing to choose text or binary frames.
 */
package com.garvolin.lib.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WebSocketTest {

    /** The caller's part before WebSocketServer: answer the upgrade request. */
    private static WebSocketServer accept(ServerSocket listener) throws Exception {
        Socket socket = listener.accept();
        InputStream in = socket.getInputStream();
        String key = null, line = "";
        // Reading one byte at a time stops right after the blank line, leaving later bytes for
        // WebSocketServer, and a \r stays in line, which isBlank ignores and trim strips from the
        // key.
        for (int c; (c = in.read()) >= 0 && !(c == '\n' && line.isBlank()); ) {
            if (c != '\n') { line += (char) c; continue; }
            // 18 is the length of sec-websocket-key:, and the header name is matched without
            // regard to case.
            if (line.toLowerCase().startsWith("sec-websocket-key:")) key = line.substring(18).trim();
            line = "";
        }
        // The accept value is the Base64 SHA-1 of the client key joined with the fixed GUID the
        // WebSocket handshake defines.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes());
        socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(sha1) + "\r\nSec-WebSocket-Protocol: t\r\n\r\n").getBytes());
        // The protocol t given here matches the one in the Sec-WebSocket-Protocol answer and the
        // one given to the client.
        return new WebSocketServer(socket, "t");
    }

    @Test
    void clientAndServerExchangeTextAndBinaryFramesAndClose() throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            CompletableFuture<Integer> serverSide = CompletableFuture.supplyAsync(() -> {
                try {
                    WebSocketServer ws = accept(listener);
                    // readNBytes blocks until all five bytes of hello have arrived.
                    byte[] text = ws.getInputStream().readNBytes(5);
                    ws.setTextMode(true);
                    ws.getOutputStream().write(new String(text).toUpperCase().getBytes());
                    byte[] bin = new byte[300]; // past 125 bytes: a 16-bit length
                    ws.getInputStream().readNBytes(bin, 0, bin.length);
                    ws.setTextMode(false);
                    ws.getOutputStream().write(bin);
                    // Once the client closes, read returns -1, which becomes the future's value.
                    return ws.getInputStream().read();
                } catch (Exception e) {
                    // The supplier cannot throw checked exceptions, so the failure is wrapped and
                    // surfaces from get as an ExecutionException.
                    throw new RuntimeException(e);
                }
            });

            WebSocketClient client = new WebSocketClient("t");
            client.connect("localhost", listener.getLocalPort());
            client.setTextMode(true);
            client.getOutputStream().write("hello".getBytes());
            assertEquals("HELLO", new String(client.getInputStream().readNBytes(5)));
            byte[] bin = new byte[300];
            // The byte cast wraps after 255, so i = 256 becomes 0, and every byte value is sent at
            // least once.
            for (int i = 0; i < bin.length; i++) bin[i] = (byte) i;
            client.setTextMode(false);
            client.getOutputStream().write(bin);
            assertArrayEquals(bin, client.getInputStream().readNBytes(300));
            client.close();
            // The five-second limit fails the test if the server never sees the close.
            assertEquals(-1, serverSide.get(5, TimeUnit.SECONDS));
        }
    }
}
