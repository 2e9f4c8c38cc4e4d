import com.garvolin.lib.ssl.SslFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import javax.net.ssl.SSLSocket;

/** A TLS server and client, both with socket factories from one keystore: args = keystore path and password. */
public class SslFactoryExample {
    public static void main(String[] args) throws Exception {
        ServerSocket listener = SslFactory.getServerSocketFactory(args[0], args[1]).createServerSocket(0);
        Thread server = new Thread(() -> {
            try (Socket s = listener.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                new PrintWriter(s.getOutputStream(), true).println("echo: " + line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        try (SSLSocket client = (SSLSocket) SslFactory.getSocketFactory(args[0], args[1]).createSocket("localhost", listener.getLocalPort())) {
            new PrintWriter(client.getOutputStream(), true).println("hello over TLS");
            System.out.println("==> " + new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
            System.out.println("==> " + client.getSession().getProtocol() + ", server " + client.getSession().getPeerPrincipal());
        }
        server.join();
        listener.close();
    }
}
