/*
 * Part of the device stand-in (see DeviceStandIn): Modbus/TCP framing on a loopback port. A
 * request is the 7-byte MBAP header (transaction id, protocol id 0, length, unit id) and the PDU;
 * the length may count bytes after the PDU, which are ignored.
 * The reply echoes the transaction and unit id. Each client is served on its own thread, all on
 * the one DeviceImage, so the state outlasts a reconnect.
 */
package device;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class ModbusTcpServer implements AutoCloseable {

	private final DeviceImage mImage;
	private final ServerSocket mServer;

	/** Listens on 127.0.0.1; port 0 takes a free one (see getPort). */
	public ModbusTcpServer(DeviceImage image, int port) throws IOException {
		mImage = image;
		mServer = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::acceptLoop, "device stand-in accept");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	private void acceptLoop() {
		while (!mServer.isClosed()) {
			try {
				Socket s = mServer.accept();
				Thread t = new Thread(() -> serve(s), "device stand-in client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s) {
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] hdr = new byte[6];
				in.readFully(hdr);
				if (hdr[2] != 0 || hdr[3] != 0) {
					// Not MBAP: the program's raw RTU bootloader fallback frame. Dropped until a
					// bootloader transport takes it.
					skipAvailable(in);
					continue;
				}
				int len = (hdr[4] & 0xFF) << 8 | (hdr[5] & 0xFF);
				if (len < 2) {
					skipAvailable(in);
					continue;
				}
				byte[] body = new byte[len];
				in.readFully(body);
				byte[] pdu = mImage.handle(Arrays.copyOfRange(body, 1, body.length));
				byte[] reply = new byte[7 + pdu.length];
				reply[0] = hdr[0];
				reply[1] = hdr[1];
				reply[4] = (byte) ((pdu.length + 1) >> 8);
				reply[5] = (byte) (pdu.length + 1);
				reply[6] = body[0];
				System.arraycopy(pdu, 0, reply, 7, pdu.length);
				out.write(reply);
				out.flush();
			}
		} catch (IOException e) {
			// client gone
		}
	}

	private static void skipAvailable(InputStream in) throws IOException {
		in.skip(in.available());
	}

	@Override
	public void close() throws IOException {
		mServer.close();
	}
}
