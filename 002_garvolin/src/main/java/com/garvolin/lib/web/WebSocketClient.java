/*
 * Opens a TCP connection, performs the client side of the WebSocket upgrade handshake, and then
 * uses the inherited framing streams on that socket. connect sends a fixed request, then reads
 * response header lines one byte at a time until the blank line. It collects the Upgrade,
 * Sec-WebSocket-Accept and Sec-WebSocket-Protocol values and rejects the connection unless they
 * match what it expects. connect must succeed before any stream accessor is used, since mSocket is
 * null until then.
 */
package com.garvolin.lib.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class WebSocketClient extends WebSocket
{
   public WebSocketClient(String protocol)
   {
      super();
      super.mProtocol = protocol;
   }

   /**
    * Any previous socket is closed and the receive parser is reset, so a reconnect never resumes a
    * frame from the old connection. The connection attempt times out after 3000 milliseconds.
    */
   public void connect(String device, int port) throws IOException
      {
      if(mSocket != null)
         {
         mSocket.close();
         }
      mRxState = RX_STATE.GET_HEADER;
      mSocket = new Socket();
      InetAddress addr = InetAddress.getByName(device);
      mSocket.connect(new InetSocketAddress(addr,port), 3000);

      String request = "GET / HTTP/1.1\r\n";
      request += "Host: " + device + ":" + port + "\r\n";
      request += "Upgrade: websocket\r\n";
      request += "Connection: Upgrade\r\n";
      request += "Sec-WebSocket-Protocol: " + mProtocol + "\r\n";
      // The key is fixed, so the expected accept value checked below is a constant too.
      request += "Sec-WebSocket-Key: 5T9VgdDL+iMq4KBgdEvjdQ==\r\n";
      request += "Sec-WebSocket-Version: 13\r\n\r\n";

      mSocket.getOutputStream().write(request.getBytes());
      InputStream reader = mSocket.getInputStream();
      String strUpgrade = null;
      String strWebSocketAccept = null;
      String strWebSocketProtocol = null;
      while(true)
      {
      String line = readHeaderLine(reader);
      // A blank line ends the headers; the status line has no colon and is skipped below.
      if(line == null || line.length() <= 0) break;

      int colomnIndex = line.indexOf(":");
      if(colomnIndex <= 0)
         {
         continue;
         }

      String head = line.substring(0, colomnIndex);
      String value = null;
      // Skips spaces after the colon, and a header holding only spaces gets no value and is
      // ignored. Example: "Upgrade:  websocket" yields "websocket".
      for(int i = head.length() + 1; i < line.length(); i++)
         {
         char c = line.charAt(i);
         if(c != ' ')
            {
            value = line.substring(i, line.length());
            break;
            }
         }

      if(value != null)
         {
         if(head.compareToIgnoreCase("Upgrade") == 0)
            {
            strUpgrade = value;
            }
         else if(head.compareToIgnoreCase("Sec-WebSocket-Accept") == 0)
            {
            strWebSocketAccept = value;
            }
         else if(head.compareToIgnoreCase("Sec-WebSocket-Protocol") == 0)
            {
            strWebSocketProtocol = value;
            }
         }
      }

      // The protocol header must be present, but its value is not compared with mProtocol; the
      // other two are matched ignoring case.
      if(strUpgrade == null || strWebSocketAccept == null || strWebSocketProtocol == null ||
         strUpgrade.compareToIgnoreCase("websocket") != 0 ||
         strWebSocketAccept.compareToIgnoreCase("P5LKOqndSWr22xBskqSNly9CmSQ=") != 0)
         {
         throw new IOException("Connection error");
         }
   }

   // Reads one header line byte by byte so that no bytes after the headers are consumed.
   private static String readHeaderLine(InputStream in) throws IOException
   {
      StringBuilder sb = new StringBuilder();
      int c;
      while((c = in.read()) != -1)
      {
         if(c == '\n') break;
         if(c != '\r') sb.append((char)c);
      }
      // Carriage returns are dropped, and null comes back only when the stream ended before any
      // byte of the line, so a final unterminated line is still returned.
      if(c == -1 && sb.length() == 0) return null;
      return sb.toString();
   }
}
