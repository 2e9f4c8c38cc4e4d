/*
 * Wraps an accepted socket as a WebSocket without performing any handshake itself.
 */
package com.garvolin.lib.web;

import java.net.Socket;

public class WebSocketServer extends WebSocket
{
   public WebSocketServer(Socket s, String protocol)
      {
      super();
      this.mSocket = s;
      this.mProtocol = protocol;
      }
}
