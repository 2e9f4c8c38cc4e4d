package com.garvolin.lib.com;

/**
 * This interface wraps the java enum type and implements methods
 * provided by all native type enums for internal usage in the ComFieldEnum class.
 */
public interface IComEnum<T extends Enum<?>>
{
    /**
     * The number written on the wire for this constant.
     */
    int getValue();
    /**
     * Called on an existing constant to map a wire number back to a constant.
     */
    T lookup(int value);
}
