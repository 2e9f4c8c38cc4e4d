/*
 * Stores doubles in a growable circular buffer with a size cap: once full, each add overwrites the
 * oldest value. Logical index 0 sits at mStartIndex, and element i lives at (mStartIndex + i)
 * modulo the storage length. Most methods synchronize on the instance. Every mutator marks the
 * cached min and max dirty, and getMinValue and getMaxValue recompute them lazily. The copy
 * methods give charts plain arrays, optionally shifted, scaled and clamped into pixel coordinates.
 */
package com.garvolin.lib.fx.gui.chart;

import com.garvolin.lib.log.Logger;

// thread safe class to hold double data, using circular buffer
public class DoubleArrayList {
    static final Logger LOG = Logger.getLogger(DoubleArrayList.class);

    /**
     * Raising the cap only stores it. Any other call rewrites the contents into a fresh array of
     * the same length starting at index 0, then stores the new cap.
     */
    public synchronized void setMaxSize(final int maxSize) {
        if (mMaxSize < maxSize) {
            mMaxSize = maxSize;
            return;
        }
        double[] newArray = new double[mArray.length];
        if (mStartIndex + mSize < mArray.length) {
            System.arraycopy(mArray, mStartIndex, newArray, 0, mSize);
        } else {
            final int tmp = mArray.length - mStartIndex;
            System.arraycopy(mArray, mStartIndex, newArray, 0, tmp);
            System.arraycopy(mArray, 0, newArray, tmp, mSize - tmp);
        }
        mArray = newArray;
        mStartIndex = 0;
        mMaxSize = maxSize;
    }

    private int mSize = 0;
    private double[] mArray = new double[0];
    private int mStartIndex = 0;
    private int mMaxSize = 1000000;
    /**
     * Set by each mutator, and cleared only after a full rescan in internalFindMinMax.
     */
    private boolean mIsMinMaxDirty = true;
    private double mMin;
    private double mMax;

    public int size() {
        return mSize;
    }

    public boolean isEmpty() {
        return mSize == 0;
    }

    public synchronized void clear() {
        mIsMinMaxDirty = true;
        mSize = 0;
        mArray = new double[0];
        mStartIndex = 0;
    }

    /**
     * At the cap, the oldest value is overwritten. With a cap of 3 after adding 1, 2 and 3, the
     * storage length is 3. Adding 4 writes slot 0 and moves the start to 1, so the list reads 2,
     * 3, 4.
     */
    public synchronized void add(final double value) {
        mIsMinMaxDirty = true;
        if (mSize >= mArray.length) {
            increaseSize();
        }
        mArray[(mStartIndex + mSize) % mArray.length] = value;
        if (mSize >= mMaxSize) {
            mStartIndex = (mStartIndex + 1) % mArray.length;
        } else {
            mSize++;
        }
    }

    public synchronized void insert(final int index, final double value) {
        mIsMinMaxDirty = true;

        // check if can insert
        if (index < 0) {
            return;
        }
        if (index >= mMaxSize) {
            return;
        }
        // Grows until the index and one more element fit or the cap is reached.
        while (index + 1 >= mArray.length || mSize >= mArray.length) {
            increaseSize();
            if (mArray.length >= mMaxSize) {
                break;
            }
        }
        // Inserting at the front needs no shifting: the start moves back one slot, wrapping to the
        // end of the storage.
        if (index == 0) {
            // wrap around to the end of the buffer when the start index is 0
            final int insertIndex = (mStartIndex - 1 + mArray.length) % mArray.length;
            mArray[insertIndex] = value;
            mStartIndex = insertIndex;
            if (mSize < mMaxSize) {
                mSize++;
            }
            return;
        }
        final int insertIndex = (mStartIndex + index) % mArray.length;
        // Values from index to the end move one slot right, starting from the last so that none is
        // overwritten before it is copied.
        int shiftIndex = mStartIndex + mSize;
        for (int i = 0, cnt = mSize - index; i < cnt; i++) {
            mArray[shiftIndex % mArray.length] = mArray[(shiftIndex - 1) % mArray.length];
            shiftIndex--;
        }
        mArray[insertIndex] = value;
        // Inserting past the end extends the size to index + 1.
        if (mSize < index) {
            mSize = index + 1;
        } else {
            if (mSize < mMaxSize) {
                mSize++;
            }
        }
    }

    /**
     * The index is reduced modulo the storage length and not checked against the size. Returns 0
     * when no storage exists.
     */
    public synchronized double get(final int index) {
        if (mArray.length <= 0) {
            return 0;
        }
        return mArray[(mStartIndex + index) % mArray.length];
    }

    public synchronized double[] getArrayCopy() {
        final double[] array = new double[mSize];
        // When the data wraps past the end of the storage, the copy is made in two pieces: the
        // tail first, then the head.
        if (mStartIndex + mSize < mArray.length) {
            System.arraycopy(mArray, mStartIndex, array, 0, mSize);
        } else {
            final int tmp = mArray.length - mStartIndex;
            System.arraycopy(mArray, mStartIndex, array, 0, tmp);
            System.arraycopy(mArray, 0, array, tmp, mSize - tmp);
        }
        return array;
    }

    public synchronized double[] getLimitedOffsetAndMultArrayCopy(final double offset, final double mult, final double min, final double max) {
        final double[] array = getArrayCopy();
        for (int i = 0; i < mSize; ++i) {
            // For example, with offset -2 and mult 5, a value of 4 becomes 10.
            double value = (array[i] + offset) * mult;
            if (value < min) {
                value = min;
            }
            if (value > max) {
                value = max;
            }
            array[i] = value;
        }
        return array;
    }

    public synchronized double[] getLimitedOffsetAndMultArrayCopyInv(final double offset, final double mult, final double min, final double max) {
        final double[] array = getArrayCopy();
        for (int i = 0; i < mSize; ++i) {
            // With offset 10 and mult 5, a value of 10 maps to 0 and a value of 2 maps to 40.
            double value = (offset - array[i]) * mult;
            if (value < min) {
                value = min;
            }
            if (value > max) {
                value = max;
            }
            array[i] = value;
        }
        return array;
    }

    /**
     * Callers hold the instance lock through the synchronized getters. An empty list reports 0 for
     * both.
     */
    private void internalFindMinMax() {
        if (mSize <= 0) {
            mMin = 0;
            mMax = 0;
            return;
        }
        if (!mIsMinMaxDirty) {
            return;
        }
        double min = mArray[mStartIndex];
        double max = mArray[mStartIndex];
        for (int i = 1; i < mSize; ++i) {
            final double tmp = mArray[(mStartIndex + i) % mArray.length];
            if (min > tmp) {
                min = tmp;
            }
            if (max < tmp) {
                max = tmp;
            }
        }
        mIsMinMaxDirty = false;
        mMin = min;
        mMax = max;
    }

    public synchronized double getMinValue() {
        internalFindMinMax();
        return mMin;
    }

    public synchronized double getMaxValue() {
        internalFindMinMax();
        return mMax;
    }

    private void increaseSize() {
        if (mArray.length >= mMaxSize) {
            return;
        }
        // Growth is half the current length, at least 1024 slots, and never past mMaxSize. For
        // example, 0 grows to 1024, and 1024 grows to 1536.
        int addedLen = 2 * mArray.length / 4;
        if (addedLen < 1024) {
            addedLen = 1024;
        }
        int newLen = mArray.length + addedLen;
        if (newLen > mMaxSize) {
            newLen = mMaxSize;
        }
        final double[] newArray = new double[newLen];
        if (mStartIndex + mSize < mArray.length) {
            System.arraycopy(mArray, mStartIndex, newArray, 0, mSize);
        } else {
            final int tmp = mArray.length - mStartIndex;
            System.arraycopy(mArray, mStartIndex, newArray, 0, tmp);
            System.arraycopy(mArray, 0, newArray, tmp, mSize - tmp);
        }
        mArray = newArray;
    }

    /**
     * Indexes already in range are overwritten in place; any other index goes through insert.
     */
    public synchronized void update(final int index, final double value) {
        mIsMinMaxDirty = true;
        if (index >= mSize) {
            insert(index, value);
        } else {
            mArray[(mStartIndex + index) % mArray.length] = value;
        }
    }

    /**
     * Scans idxMin inclusive to idxMax exclusive, so 2 and 5 cover indexes 2, 3 and 4.
     * Out-of-range bounds return the last cached min and max without recomputing them.
     */
    public synchronized double[] getRangedMinMaxValue(final int idxMin, final double idxMax) {
        final double[] minMax = new double[] {mMin, mMax};
        if ((idxMin < 0) || (idxMax >= this.size())) {
            return minMax;
        }
        double min = mArray[(mStartIndex + idxMin) % mArray.length];
        double max = mArray[(mStartIndex + idxMin) % mArray.length];
        for (int i = idxMin + 1; i < idxMax; ++i) {
            final double tmp = mArray[(mStartIndex + i) % mArray.length];
            if (min > tmp) {
                min = tmp;
            }
            if (max < tmp) {
                max = tmp;
            }
        }
        minMax[0] = min;
        minMax[1] = max;
        return minMax;
    }

    public synchronized double getLast() {
        // Returns 0 for an empty list.
        if (mSize <= 0) {
            return 0;
        }
        return mArray[(mStartIndex + mSize - 1) % mArray.length];
    }
}
