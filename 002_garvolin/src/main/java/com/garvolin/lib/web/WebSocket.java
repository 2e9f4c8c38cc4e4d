/*
 * Implements the data-framing side of a WebSocket connection over a plain Socket and exposes it as
 * ordinary InputStream and OutputStream objects. The input stream runs a resumable state machine
 * that takes each incoming frame through header, length, optional mask and payload bytes, unmasks
 * the payload and returns only the data. Its progress lives in shared fields, so one frame can
 * span several read calls. The output stream wraps each write call in one final frame, text or
 * binary according to the text-mode flag. Subclasses must set mSocket before the streams are used,
 * and any read or write failure closes the socket.
 */
package com.garvolin.lib.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public class WebSocket
{
/**
 * Receive parser states in frame order: header byte, 7-bit length, extended length, mask key, then
 * payload, after which parsing returns to GET_HEADER for the next frame.
 */
protected enum RX_STATE
   {
   GET_HEADER,
   GET_SIZE_8,
   GET_SIZE_EXT_SIZE,
   GET_MASK,
   GET_DATA
   }

   /**
    * Persists between read calls, so a partly consumed frame resumes where the previous call
    * stopped.
    */
   protected RX_STATE mRxState = RX_STATE.GET_HEADER;

   /**
    * Taken from the top bit of the second frame byte; when set, four mask bytes follow the length.
    */
   protected boolean mIsRxMasked;
   /**
    * Payload length of the current frame, built from the 7-bit field or from the 2-byte or 8-byte
    * extended field.
    */
   protected int mRxLen;
   /**
    * Shared counter with two meanings: in GET_SIZE_EXT_SIZE and GET_MASK it counts the bytes still
    * to read, and in GET_DATA it is the number of payload bytes already delivered.
    */
   protected int mRxIndex;
   /**
    * Mask key of the current frame; payload byte i is XORed with mRxMask[i % 4].
    */
   protected byte[] mRxMask = new byte[4];
   /**
    * Read on every write, so changing it affects only frames written afterwards.
    */
   protected boolean mIsTextMode = false;
   protected Socket mSocket = null;
   protected String mProtocol;

   protected final static byte FLAG_FIN_BIT = (byte)0x80;
   protected final static byte FLAG_TEXT_BIT = (byte)0x01;
   protected final static byte FLAG_MASK_BIT = (byte)0x80;

   /**
    * Opcodes occupy the low four bits of the first frame byte.
    */
   protected final static byte OP_CODE_MASK = (byte)0x0F;
   protected final static byte OP_CODE_CONTINUATION = (byte)0x00;
   protected final static byte OP_CODE_TEXT_FRAME = (byte)0x01;
   protected final static byte OP_CODE_BIN_FRAME = (byte)0x02;
   protected final static byte OP_CODE_CLOSE = (byte)0x08;
   protected final static byte OP_CODE_PING = (byte)0x09;
   protected final static byte OP_CODE_PONG = (byte)0x0A;


   protected InputStream mInputStream = new InputStream()
      {
      // Delegates to the bulk read for one byte and widens it to 0..255, so a data byte 0xFF comes
      // back as 255 and is not confused with the -1 end marker.
      public int read() throws IOException
         {
         byte[] buffer = new byte[1];

         int count = read(buffer, 0, 1);
         if(count != 1)
            {
            return -1;
            }
         return buffer[0] & 0xFF;
         }

      // Loops through the state machine and returns only once len payload bytes have been copied,
      // crossing frame boundaries if needed. It returns -1 when the peer ends the stream, a close
      // frame arrives or an exception occurs. Example: a request for 10 bytes over 4-byte frames
      // returns after consuming parts of three frames.
      public int read(byte[] buffer, int off, int len) throws IOException
         {
         try
            {
            InputStream is = mSocket.getInputStream();
            int count = 0;
            while(true)
               {
               switch(mRxState)
                  {
                  case GET_HEADER:
                     {
                     // Only the opcode bits of the header byte are examined; a close opcode ends
                     // the stream, and every other opcode is treated as a data frame.
                     int value = is.read();
                     if(value < 0)
                        {
                        close();
                        return -1;
                        }
                     byte opcode = (byte)(value & 0x0F);
                     if(opcode == OP_CODE_CLOSE)
                        {
                        close();
                        return -1;
                        }
                     mRxState = RX_STATE.GET_SIZE_8;
                     };
                  break;

                  case GET_SIZE_8:
                     {
                     int value = is.read();
                     if(value < 0)
                           {
                           close();
                           return -1;
                           }
                        // Example: a second byte of 0x85 means masked with length 5, so the mask
                        // state follows; a length field of 126 selects a 2-byte length and 127 an
                        // 8-byte length.
                        mIsRxMasked = (value & 0x80) != 0;
                        int pktLen = value & 0x7F;
                        if(pktLen < 126)
                           {
                           mRxLen = pktLen;
                           if(mIsRxMasked)
                              {
                              mRxIndex = 4;
                              mRxState = RX_STATE.GET_MASK;
                              }
                           else
                              {
                              mRxIndex = 0;
                              mRxState = RX_STATE.GET_DATA;
                              }
                           }
                        else if(pktLen == 126)
                           {
                           // Cleared because the extended length bytes are summed into it.
                           mRxLen = 0;
                           mRxIndex = 2;
                           mRxState = RX_STATE.GET_SIZE_EXT_SIZE;
                           }
                        else if(pktLen == 127)
                           {
                           mRxLen = 0;
                           mRxIndex = 8;
                           mRxState = RX_STATE.GET_SIZE_EXT_SIZE;
                           }
                     }
                  break;

                  case GET_SIZE_EXT_SIZE:
                     {
                     while(mRxIndex > 0)
                        {
                        int value = is.read();
                        if(value < 0)
                           {
                           close();
                           return -1;
                           }

                        // Bytes arrive most significant first, so the shift shrinks as mRxIndex
                        // counts down. Example: 0x01 then 0x2C gives (1 << 8) + 44 = 300.
                        mRxLen += (value & 0xFF) << (8 * (mRxIndex - 1));
                        mRxIndex--;
                        }
                     if(mIsRxMasked)
                        {
                        mRxIndex = 4;
                        mRxState = RX_STATE.GET_MASK;
                        }
                     else
                        {
                        mRxIndex = 0;
                        mRxState = RX_STATE.GET_DATA;
                        }
                     }
                  break;

                  case GET_MASK:
                     {
                     while(mRxIndex > 0)
                        {
                        int value = is.read();
                        if(value < 0)
                           {
                           close();
                           return -1;
                           }

                        // 4 - mRxIndex maps the countdown 4,3,2,1 to slots 0,1,2,3, so the key is
                        // stored in wire order.
                        mRxMask[4 - mRxIndex] = (byte)value;

                        mRxIndex--;
                        }

                     // From here mRxIndex counts delivered payload bytes, starting at zero.
                     mRxIndex = 0;
                     mRxState = RX_STATE.GET_DATA;
                     }
                  break;

                  case GET_DATA:
                     {
                     // Checked before reading, so no byte is taken from the socket that the caller
                     // has no room for.
                     if(len <= 0)
                        {
                        return count;
                        }
                     // When the frame is used up, the state goes back to header without returning,
                     // so reading continues into the next frame; a zero-length frame passes
                     // straight through here.
                     if(mRxIndex >= mRxLen)
                        {
                        mRxState = RX_STATE.GET_HEADER;
                        }
                     else
                        {
                        int value = is.read();
                        if(value < 0)
                           {
                           close();
                           return -1;
                           }
                        byte b = (byte)(value & 0x00FF);
                        if(mIsRxMasked)
                           {
                           // Using the position modulo 4 picks the right key byte, so unmasking
                           // stays correct when a frame is split across calls.
                           b = (byte)(b ^ mRxMask[mRxIndex % 4]);
                           }
                        buffer[off + count++] = b;
                        len--;
                        mRxIndex++;
                        }
                     }
                  break;
                  }
               }
            }
         catch (Exception e)
            {
            // Any exception, including one from a closed socket, is reported as end of stream
            // after the socket is closed.
            e.printStackTrace();
            close();
            return -1;
            }
         }
      };

   protected OutputStream mOutputStream = new OutputStream()
      {
      // Sends the single byte as its own one-byte frame.
      public void write(int b) throws IOException
         {
         byte[] buffer = new byte[1];
         buffer[0] = (byte)b;

         write(buffer, 0, 1);
         };

      // Builds the whole frame in one array so header and payload go out in a single socket write,
      // and each call yields exactly one final frame. The header size depends on the length: 125
      // or less fits in the second byte, up to 65535 uses the 2-byte extension, and anything
      // larger uses the 8-byte extension.
      public void write(byte[] b, int off, int len) throws IOException
         {
         byte[] buffer;

         if(len > 65535)
            {
            // Bytes 2 to 5 stay zero as the upper half of the 64-bit length, and bytes 6 to 9 hold
            // len most significant first.
            buffer = new byte[10 + len]; //No padding option necessary
            buffer[1] = (byte)127;
            buffer[6] = (byte)((len >> 24) & 0xFF);
            buffer[7] = (byte)((len >> 16) & 0xFF);
            buffer[8] = (byte)((len >> 8) & 0xFF);
            buffer[9] = (byte)(len & 0xFF);
            System.arraycopy(b, off, buffer, 10, len);
            }
         else if(len > 125)
            {
            buffer = new byte[4 + len]; //No padding option necessary
            // Example: len 300 gives the bytes 126, 0x01, 0x2C before the payload.
            buffer[1] = (byte)126;
            buffer[2] = (byte)(len >> 8);
            buffer[3] = (byte)(len & 0xFF);
            System.arraycopy(b, off, buffer, 4, len);
            }
         else
            {
            buffer = new byte[2 + len]; //No padding option necessary
            // The second byte holds only the length, so the mask bit stays clear and no mask key
            // is written.
            buffer[1] = (byte)(len);
            System.arraycopy(b, off, buffer, 2, len);
            }

         // FIN plus opcode: 0x80 + 0x01 gives 0x81 in text mode, and 0x80 + 0x02 gives 0x82 in
         // binary mode.
         buffer[0] = (byte)((FLAG_FIN_BIT + (mIsTextMode ? FLAG_TEXT_BIT : OP_CODE_BIN_FRAME)));

         try
            {
            mSocket.getOutputStream().write(buffer);
            }
         catch (IOException e)
            {
            // The socket is closed before the exception is rethrown, so later calls see a closed
            // connection.
            close();
            throw e;
            }
         };
      };

   /**
    * Both accessors return the same shared stream instances each time and refuse only when the
    * socket is already closed.
    */
   public synchronized OutputStream getOutputStream() throws IOException
      {
      if(mSocket.isClosed())
         {
         throw new IOException("Stream is closed");
         }
      return mOutputStream;
      }

   public synchronized InputStream getInputStream() throws IOException
      {
      if(mSocket.isClosed())
         {
         throw new IOException("Stream is closed");
         }
      return mInputStream;
      }

   /**
    * Synchronized and guarded, so repeated calls from the stream error paths and from users close
    * the socket at most once.
    */
   public synchronized void close() throws IOException
      {
      if(!mSocket.isClosed())
         {
         mSocket.close();
         }
      }

   public String getProtocol()
      {
      return mProtocol;
      }

   public void setTextMode(boolean isTextMode)
      {
      this.mIsTextMode = isTextMode;
      }

   public void setKeepAlive(boolean keepAlive) throws SocketException
      {
      mSocket.setKeepAlive(keepAlive);
      }

   /**
    * Socket.isConnected stays true after close, so the closed check comes first.
    */
   public boolean isConnected()
      {
      if(mSocket.isClosed())
         {
         return false;
         }
      return mSocket.isConnected();
      }

   public SocketAddress getRemoteSocketAddress()
      {
      return mSocket.getRemoteSocketAddress();
      }

   public InetAddress getLocalAddress()
      {
      return mSocket.getLocalAddress();
      }

   public int getLocalPort()
      {
      return mSocket.getLocalPort();
      }
}
