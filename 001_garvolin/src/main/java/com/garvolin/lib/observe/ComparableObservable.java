/*
 * Holds one Comparable value and notifies observers only when setValue changes it, comparing with
 * compareTo and treating null as a distinct value. There are two observer lists: plain observers
 * are called on the caller's thread while this object's lock is held, and GUI observers are called
 * afterwards through TlnFxThreadUtils without the lock. Registering an observer calls it at once,
 * with the current value as both old and new. bind makes this instance follow another one by
 * registering an internal observer on it that copies each new value in.
 */
package com.garvolin.lib.observe;

import com.garvolin.lib.log.Logger;
import com.garvolin.lib.utils.TlnFxThreadUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComparableObservable<T extends Comparable<T>>
{
    static final Logger LOG = Logger.getLogger(ComparableObserver.class);
    private T mValue = null;
    /**
     * Copy-on-write lists let notification loops iterate over a snapshot, so an observer can add
     * or remove observers from inside its own callback.
     */
    private final List<ComparableObserver<T>> mObservers = new CopyOnWriteArrayList<>();
    private final List<ComparableObserver<T>> mObserversGui = new CopyOnWriteArrayList<>();
    private ComparableObservable<T> mBoundTo = null;

    /**
     * Registered on the bound source, this observer passes the source's new value to setValue, so
     * changes flow only from the source to this instance.
     */
    private final ComparableObserver<T> mBoundObserver = new ComparableObserver<>()
    {
        @Override
        public void onChange(ComparableObserver<T> observable, T oldValue, T newValue)
        {
            ComparableObservable.this.setValue(newValue);
        }
    };

    public ComparableObservable(T value)
    {
        this.mValue = value;
    }

    public synchronized void addObserver(ComparableObserver<T> observer)
    {
        mObservers.add(observer);
        observer.onChange(observer, mValue, mValue); // Force the initial update call immediately after registering the observer
    }

    public synchronized void removeObserver(ComparableObserver<T> observer)
    {
        if (!mObservers.remove(observer))
        {
            LOG.info("ComparableObserver not present on the list " + observer);
        }
    }

    public synchronized void addObserverGui(ComparableObserver<T> observer)
    {
        mObserversGui.add(observer);
        // The first call goes through runAndWait, as GUI notifications do, while this method still
        // holds the lock.
        TlnFxThreadUtils.runAndWait(() -> observer.onChange(observer, mValue, mValue));
    }

    public synchronized void removeObserverGui(ComparableObserver<T> observer)
    {
        if (!mObserversGui.remove(observer))
        {
            LOG.info("Observer not present on the GUI list " + observer);
        }
    }

    public T getValue()
    {
        return this.mValue;
    }

    /**
     * Decides whether anything changed: null to 3 notifies with old null, 3 to null notifies with
     * new null, and 5 to 5 returns without notifying anyone.
     */
    public void setValue(T value)
    {
        T oldValue;
        synchronized (this)
        {
            oldValue = mValue;
            if (mValue == null && value != null)
            {
                onValueChange(mValue, value);
            }
            else if (mValue != null && value == null)
            {
                onValueChange(mValue, value);
            }
            else if (mValue == null && value == null)
            {
                // Both values are null, so neither list is notified.
                return;
            }
            else if (mValue.compareTo(value) != 0)
            {
                onValueChange(mValue, value);
            }
            else
            {
                // Nothing to do, the value has not changed
                return;
            }
        }
        // oldValue was captured under the lock, so GUI observers receive the same old and new pair
        // that the plain observers saw.
        onValueChangeGui(oldValue, value);
    }

    public void bind(ComparableObservable<T> obs)
    {
        // Locks mBoundObserver rather than this, so bind calls are serialized among themselves
        // without taking the lock that setValue uses.
        synchronized (this.mBoundObserver)
        {
            if (mBoundTo != null)
            {
                // Detaches from the previous source first, so at most one source drives this
                // value.
                mBoundTo.removeObserver(mBoundObserver);
            }

            if (obs != null)
            {
                this.mBoundTo = obs;
                // Registering calls mBoundObserver immediately, which copies the current value of
                // obs into this instance.
                mBoundTo.addObserver(mBoundObserver);
                this.setValue(obs.getValue());
            }
            else
            {
                // Unbinding keeps the current value and only stops following the old source.
                mBoundTo = null;
            }
        }
    }

    private synchronized void onValueChange(T oldValue, T newValue)
    {
        // The value is stored before observers run, so an observer that calls getValue sees the
        // new value.
        this.mValue = newValue;

        for (ComparableObserver<T> observer : mObservers)
        {
            try
            {
                observer.onChange(observer, oldValue, newValue);
            }
            catch (Exception ex)
            {
                // An exception from one observer is logged, and the loop carries on with the
                // remaining observers.
                LOG.info(ex);
            }
        }

    }

    private void onValueChangeGui(T oldValue, T newValue)
    {
        // GUI observers run after the plain ones, on the FX thread, and this thread waits for
        // them without holding this object's lock.
        if (mObserversGui.size() > 0)
        {
            TlnFxThreadUtils.runAndWait(() ->
            {
                for (ComparableObserver<T> observer : mObserversGui)
                {
                    try
                    {
                        observer.onChange(observer, oldValue, newValue);
                    }
                    catch (Exception ex)
                    {
                        LOG.info(ex);
                    }
                }
            });
        }
    }
}
