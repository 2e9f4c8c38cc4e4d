package com.garvolin.lib.utils;

/**
 * Store a group of 3 objects, useful for methods needing to return 3 values.
 *
 * @param <A> first type
 * @param <B> second type
 * @param <C> third type
 */
public class Triplet<A, B, C> {
    private final A mFirst;
    private final B mSecond;
    private final C mThird;

    public Triplet(A first, B second, C third) {
        this.mFirst = first;
        this.mSecond = second;
        this.mThird = third;
    }

    public A getFirst() {
        return mFirst;
    }

    public B getSecond() {
        return mSecond;
    }

    public C getThird() {
        return mThird;
    }

    /**
     * A null slot matches only a null argument. Otherwise the stored value's equals decides.
     */
    public boolean contains(Object obj) {
        return (mFirst == null ? obj == null : mFirst.equals(obj)) ||
               (mSecond == null ? obj == null : mSecond.equals(obj)) ||
               (mThird == null ? obj == null : mThird.equals(obj));
    }
}
