/*
 * Mutable int position shared by the Converter and Structure accessors. Each call advances it by
 * the bytes it used, so consecutive calls walk a buffer field by field.
 */
package com.garvolin.lib.utils;

public class Offset {
    int mValue;

    public Offset() {
        mValue = 0;
    }

    public Offset(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Returns the position from before the increment, like i++ with a chosen step.
     */
    public int getValuePostIncrement(int increment) {
        int value = mValue;
        mValue += increment;
        return value;
    }

    public void setValue(int value) {
        mValue = value;
    }

    public void increment(int increment) {
        mValue += increment;
    }

    @Override
    public String toString() {
        return "" + mValue;
    }
}
