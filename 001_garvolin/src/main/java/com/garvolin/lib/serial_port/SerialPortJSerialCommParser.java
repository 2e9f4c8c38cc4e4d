/*
 * Singleton parser that lists the system port names from jSerialComm and passes them to
 * updateAvailablePortListFromNames. That method creates a SerialPortJSerialComm through
 * createInstance for each new name.
 */
package com.garvolin.lib.serial_port;

import com.fazecast.jSerialComm.SerialPort;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton. Its timer calls refresh every second after a one-second delay, but only while auto
 * refresh is on. The timer runs on a daemon thread.
 */
public class SerialPortJSerialCommParser extends ASerialPortParser
{
    // Singleton
    private static SerialPortJSerialCommParser sInstance = null;

    /**
     * Volatile, so the timer thread sees changes made by setAutoRefresh.
     */
    private volatile boolean mIsAutoRefresh = false;
    private final Timer mTimerRefresh = new Timer(true);

    /**
     * The lock makes concurrent first calls share one instance, and the refresh timer starts with
     * it.
     */
    public static synchronized ASerialPortParser getInstance()
    {
        if(sInstance == null)
        {
            sInstance = new SerialPortJSerialCommParser();
        }
        return sInstance;
    }

    private SerialPortJSerialCommParser()
    {
        mTimerRefresh.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                // When auto refresh is off, the timer keeps ticking but skips the work.
                if(mIsAutoRefresh)
                {
                    refresh();
                }
            }
        }, 1000, 1000);
    }

    @Override
    public synchronized void refresh()
    {
        List<String> portNames = new ArrayList<>();
        SerialPort[] availablePorts = SerialPort.getCommPorts();

        for(SerialPort port : availablePorts)
        {
            // System names are used because SerialPortJSerialComm looks ports up with getCommPort
            // by these names.
            portNames.add(port.getSystemPortName());
        }

        this.updateAvailablePortListFromNames(portNames);
    }

    @Override
    public void setAutoRefresh(boolean state)
    {
        this.mIsAutoRefresh = state;
    }

    @Override
    protected ASerialPort createInstance(String name)
    {
       return new SerialPortJSerialComm(name);
    }
}
