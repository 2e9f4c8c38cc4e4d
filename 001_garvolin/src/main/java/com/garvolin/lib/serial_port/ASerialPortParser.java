package com.garvolin.lib.serial_port;

import com.fazecast.jSerialComm.SerialPort;
import com.garvolin.lib.observe.EventObservable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one ASerialPort per port name and fires mEventsPortsChanged after any add or remove.
 */
public abstract class ASerialPortParser
{
    // Checker for available ports
    private final List<ASerialPort> mAvailablePorts = new CopyOnWriteArrayList<>();
    private final EventObservable mEventsPortsChanged = new EventObservable();

    protected ASerialPortParser()
    {
        // Empty constructor
    }

    public EventObservable getEventsPortsChanged()
    {
        return this.mEventsPortsChanged;
    }

    public List<ASerialPort> getAvailablePorts()
    {
        // Returns the live list itself. Being copy-on-write, iterating it sees a snapshot.
        return this.mAvailablePorts;
    }

    public List<String> getAvailablePortNames()
    {
        List<String> names = new ArrayList<>();
        for (ASerialPort port : mAvailablePorts)
        {
            names.add(port.getName());
        }
        return names;
    }

    // Update the list of ASerialPort instances
    // At the same time, it checks if any of the ports in the list is no longer available
    // If so, it will close the connection and remove the port from the list
    protected synchronized void updateAvailablePortListFromNames(List<String> portNames)
    {
        // Check if there are any changes
        boolean changed = false;

        // Check if there are any ports that are no longer available
        // If so, remove them from the list
        for (ASerialPort port : mAvailablePorts)
        {
            // Check if the port name is in the list of available port names, if not, remove the port from the list
            if (!portNames.contains(port.getName()))
            {
                // Close the connection if it is open
                if (port.getObsIsConnected().getValue())
                {
                    port.close();
                }
                mAvailablePorts.remove(port);
                changed = true;
            }
        }

        // If there are any new ports, add them to the list
        List<String> availablePortNames = getAvailablePortNames();
        for (String portName : portNames)
        {
            if (!availablePortNames.contains(portName))
            {
                mAvailablePorts.add(createInstance(portName));
                changed = true;
            }
        }

        // Observers are notified at most once per call, and only if something was added or
        // removed.
        if (changed)
        {
            mEventsPortsChanged.notifyObservers();
        }
    }

    // Descriptive names of the present ports, or null if there are none
    protected synchronized List<String> getPortNames()
    {
        SerialPort[] ports = SerialPort.getCommPorts();
        if (ports == null || ports.length == 0)
        {
            return null;
        }

        List<String> portNames = new ArrayList<>();
        for (SerialPort port : ports)
        {
            portNames.add(port.getDescriptivePortName());
        }
        return portNames;
    }

    public abstract void refresh();

    public abstract void setAutoRefresh(boolean state);

    protected abstract ASerialPort createInstance(String name);
}
