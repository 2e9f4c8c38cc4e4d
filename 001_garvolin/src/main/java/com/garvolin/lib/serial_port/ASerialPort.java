/*
 * Base class for serial ports. It keeps the port name, a descriptive name and a device id, which
 * are looked up through jSerialComm at construction. It also holds the line settings, by default
 * 38400 baud, 8 data bits, 1 stop bit and no parity, and an observable connected flag that starts
 * false. Subclasses provide opening, closing, timeouts, streams and parameter changes. The byte
 * helpers here read and write through the subclass's getInputStream and getOutputStream.
 */
package com.garvolin.lib.serial_port;

import com.fazecast.jSerialComm.SerialPort;
import com.garvolin.lib.observe.ComparableObservable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ASerialPort
{
    protected final String mName;
    /**
     * Starts false; subclasses set it as the port opens, closes or disconnects.
     */
    protected final ComparableObservable<Boolean> mObsIsConnected = new ComparableObservable<>(Boolean.FALSE);
    protected String mFriendlyName = "";
    protected String mDeviceId = "";

    protected Baudrate mBaudrate = Baudrate.BAUDRATE_38400;
    protected DataBits mDataBits = DataBits.DATABITS_8;
    protected StopBits mStopBits = StopBits.STOPBITS_1;
    protected Parity mParity = Parity.PARITY_NONE;


    protected ASerialPort(String name)
    {
        this.mName = name;
        // Called from the constructor, so an override runs before any subclass fields are
        // initialized.
        getAdvancedInfo(name);
    }

    public String getName()
    {
        return this.mName;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public ComparableObservable<Boolean> getObsIsConnected()
    {
        return this.mObsIsConnected;
    }

    public String getUsbPidVid()
    {
        // Default text; subclasses that can read USB identifiers override this.
        return "Not implemented in current ASerialPort implementation";
    }

    @Override
    public String toString()
    {
        // Lists and combo boxes that show ports therefore display the descriptive name rather than
        // the system name.
        return this.mFriendlyName;
    }

    public abstract void open();

    public abstract void close();

    public abstract void reset();

    public abstract void purgeRx();

    public abstract void setRxTimeout(int millis);

    public abstract int getRxTimeout();

    public abstract InputStream getInputStream();

    public abstract OutputStream getOutputStream();

    public abstract void setParams(Baudrate baudrate, DataBits jsrDatabits, StopBits jsrStopBits, Parity jsrParity);

    protected void getAdvancedInfo(String name)
    {
        final SerialPort port = SerialPort.getCommPort(name);

        if (port == null)
        {
            // With no port object, the given name serves as both the device id and the friendly
            // name.
            mDeviceId = name;
            mFriendlyName = name;
        }
        else
        {
            // The device id is the USB product ID written as a decimal string.
            mDeviceId = String.valueOf(port.getProductID());
            mFriendlyName = port.getDescriptivePortName();
        }
    }

    /**
     * Reads until numBytes have arrived. A read that returns no data first (end of stream or
     * timeout) throws IOException and the partial bytes are lost.
     */
    public byte[] readBytes(int numBytes) throws IOException
    {
        // A request for 0 bytes returns an empty array without reading, and a negative count
        // throws NegativeArraySizeException.
        byte[] bytes = new byte[numBytes];
        int recv = 0;
        while (recv < numBytes)
        {
            int n = getInputStream().read(bytes, recv, numBytes - recv);
            if (n <= 0)
            {
                // Example: asking for 4 bytes when reads return 3 and then 0 leaves recv at 3, and
                // the message reads "requested= 4, recv= 3".
                break;
            }
            recv += n;
        }
        if (recv != numBytes)
        {
            throw new IOException("ASerialPort readBytes could not read all bytes: requested= " + numBytes + ", recv= " + recv);
        }
        return bytes;
    }

    public byte readByte() throws IOException
    {
        byte[] b = readBytes(1);
        // Fails with the same IOException as readBytes when no byte arrives.
        return b[0];
    }

    public void writeBytes(byte[] bytes) throws IOException
    {
        getOutputStream().write(bytes);
    }

    public void writeByte(byte b) throws IOException
    {
        // write(int) sends the low 8 bits, so a negative byte such as (byte) 0xFF goes out as
        // 0xFF.
        getOutputStream().write(b);
    }


    public Baudrate getBaudrate()
    {
        return mBaudrate;
    }

    public DataBits getDataBits()
    {
        return mDataBits;
    }

    public StopBits getStopBits()
    {
        return mStopBits;
    }

    public Parity getParity()
    {
        return mParity;
    }

}
