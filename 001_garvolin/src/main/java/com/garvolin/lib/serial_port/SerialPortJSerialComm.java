/*
 * An ASerialPort backed by a jSerialComm port that is looked up by its system name. A listener
 * closes the port and sets the connected flag false when the device disconnects. open applies the
 * stored read timeout, opens the port, pushes the stored line parameters, flushes the buffers and
 * only then reports connected. The timeout and parameters set while the port is closed are kept in
 * fields and applied at the next open.
 */
package com.garvolin.lib.serial_port;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.garvolin.lib.log.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class SerialPortJSerialComm extends ASerialPort
{
    private static final Logger LOG = Logger.getLogger(SerialPortJSerialComm.class);
    private final SerialPort mSerialPort;
    /**
     * Read timeout in milliseconds, applied in blocking-read mode.
     */
    private int mRxTimeout = 100;
    private AtomicBoolean mIsAvailable = new AtomicBoolean(true);

    protected SerialPortJSerialComm(String name)
    {
        super(name);
        SerialPort.getCommPorts();
        this.mSerialPort = SerialPort.getCommPort(name);

        mSerialPort.addDataListener(new SerialPortDataListener()
        {
            @Override
            public int getListeningEvents()
            {
                return SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
            }

            @Override
            public void serialEvent(SerialPortEvent event)
            {
                // Observers of the connected flag are notified on the thread that delivers this
                // library callback, not on the thread that opened the port.
                if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED)
                {
                    mSerialPort.closePort();
                    mObsIsConnected.setValue(false);
                }
            }
        });
    }

    @Override
    public void open()
    {
        try
        {
            // The timeout is set before openPort, so the first read already waits at most
            // mRxTimeout milliseconds.
            mSerialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, mRxTimeout, 0);
            if (!mSerialPort.openPort())
            {
                LOG.info("Failed to open port: " + getName());
                mObsIsConnected.setValue(false);
                // A failed open is logged and reported through the flag, not thrown.
                return;
            }

            // This must follow openPort, because setParams sends the settings to the device only
            // while the port is open.
            setParams(mBaudrate, mDataBits, mStopBits, mParity);
            // Discards any data buffered before the port was configured.
            mSerialPort.flushIOBuffers();
            mObsIsConnected.setValue(true);
        }
        catch (Exception e)
        {
            LOG.info(e);
            mObsIsConnected.setValue(false);
        }
    }

    @Override
    public void close()
    {
        try
        {
            mSerialPort.closePort();
        }
        catch (Exception e)
        {
            LOG.info(e);
        }
        finally
        {
            // The finally block makes the flag false even when closePort throws.
            mObsIsConnected.setValue(false);
        }
    }

    @Override
    public void reset()
    {

    }

    @Override
    public void purgeRx()
    {
        try
        {
            mSerialPort.flushIOBuffers();
        }
        catch (Exception e)
        {
            LOG.info(e);
        }
    }

    @Override
    public void setRxTimeout(int millis)
    {
        mRxTimeout = millis;
        // While the port is closed, the value is only stored and takes effect at the next open.
        if (mSerialPort.isOpen())
        {
            mSerialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, mRxTimeout, 0);
        }
    }

    @Override
    public int getRxTimeout()
    {
        return mRxTimeout;
    }

    @Override
    public InputStream getInputStream()
    {
        return mSerialPort.getInputStream();
    }

    @Override
    public OutputStream getOutputStream()
    {
        return mSerialPort.getOutputStream();
    }

    @Override
    public void setParams(Baudrate baudrate, DataBits jsrDatabits, StopBits jsrStopBits, Parity jsrParity)
    {
        // The fields are always updated, so open can apply them later even when the port is closed
        // now.
        mBaudrate = baudrate;
        mDataBits = jsrDatabits;
        mStopBits = jsrStopBits;
        mParity = jsrParity;
        if (mSerialPort.isOpen())
        {
            try
            {
                // StopBits holds jssc codes (2 = two, 3 = 1.5); jSerialComm's are 2 = 1.5, 3 = two.
                int stopBits = mStopBits == StopBits.STOPBITS_2 ? SerialPort.TWO_STOP_BITS
                        : mStopBits == StopBits.STOPBITS_1_5 ? SerialPort.ONE_POINT_FIVE_STOP_BITS : SerialPort.ONE_STOP_BIT;
                mSerialPort.setComPortParameters(mBaudrate.getValue(), mDataBits.getValue(), stopBits, mParity.getValue());
                // RS-485 mode is turned on each time the parameters are applied, with zero delays.
                mSerialPort.setRs485ModeParameters(true, false, 0, 0);
            }
            catch (Exception ex)
            {
                LOG.info(ex);
            }
        }
    }

    @Override
    public String getUsbPidVid()
    {
        // Prints both IDs as four-digit upper-case hex, so VID 4660 and PID 255 give
        // "VID:0x1234,PID:0x00FF".
        return String.format("VID:0x%04X,PID:0x%04X", mSerialPort.getVendorID(), mSerialPort.getProductID());
    }
}
