/*
 * Holds one Comparable value and notifies observers when setValue changes it, comparing with
 * compareTo and treating null apart. Plain observers run on the setting thread under this object's
 * lock, and GUI observers run through TlnFxThreadUtils.runAndWait. Registering an observer replays
 * the current value to it, and bind makes this instance follow another one.
 */
package com.garvolin.lib.observe;

import com.garvolin.lib.log.Logger;
import com.garvolin.lib.utils.TlnFxThreadUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComparableObservable<T extends Comparable<T>> {
	static final Logger LOG = Logger.getLogger( ComparableObserver.class );
	
	private T mValue = null;
    private final List<ComparableObserver<T>> mObservers = new CopyOnWriteArrayList<ComparableObserver<T>>();
    private final List<ComparableObserver<T>> mObserversGui = new CopyOnWriteArrayList<ComparableObserver<T>>();
    private ComparableObservable<T> mBoundTo = null;
    /**
     * Registered on the source by bind, it copies each source change here through setValue, so
     * binding runs one way only.
     */
    private final ComparableObserver<T> mBoundObserver = new ComparableObserver<T>() {
		@Override
		public void onChange(final ComparableObserver<T> observable, T oldValue, T newValue) {
			setValue(newValue);
		}
	};

	public ComparableObservable( T value ) {
		mValue = value;
	}

	public synchronized void addObserver( ComparableObserver<T> observer ) {
		mObservers.add( observer );
		// Replays the current value as both old and new so the observer starts in sync; each
		// onChange call here passes the observer itself as the first argument.
		observer.onChange(observer, mValue, mValue);
	}
	
	public synchronized void removeObserver( ComparableObserver<T> observer ) {
		if ( false == mObservers.remove( observer ) )
			LOG.info("ComparableObserver not present on the list " + observer);
	}

	public synchronized void addObserverGui( ComparableObserver<T> observer ) {
		mObserversGui.add( observer );
		TlnFxThreadUtils.runAndWait( () -> {observer.onChange(observer, mValue, mValue);} );
	}
	
	public synchronized void removeObserverGui( ComparableObserver<T> observer ) {
		if ( false == mObserversGui.remove( observer ) )
			LOG.info("Observer not present on the GUI list " + observer);
	}

	public T getValue() {
		return mValue;
	}
	
	public void setValue( T value ) {
		final T oldValue;
		synchronized (this) {
			oldValue = mValue;
			// Example: current 5 and setValue(5) gives compareTo 0, so it returns without
			// notifying; 5 to null or null to 7 notifies; null to null returns.
			if ( mValue == null  &&  value != null )
				onValueChange( mValue, value );
			else if ( mValue != null  &&  value == null )
				onValueChange( mValue, value );
			else if ( mValue == null  &&  value == null )
				return;
			else if ( mValue.compareTo(value) != 0 )
				onValueChange( mValue, value );
			else
				return;
		}
		// GUI observers run after the plain ones, all in a single runAndWait batch, outside the lock.
		if (mObserversGui.size() > 0)
			TlnFxThreadUtils.runAndWait( () -> {
				for ( ComparableObserver<T> observer : mObserversGui ) {
					try {
						observer.onChange(observer, oldValue, value);
					}
					catch (Exception e) {
						LOG.info(e);
					}
				}
			} );
	}

	public void bind( ComparableObservable<T> obs ) {
		synchronized (mBoundObserver) {
			if ( mBoundTo != null )
				mBoundTo.removeObserver( mBoundObserver );
			if ( obs != null ) {
				mBoundTo = obs;
				mBoundTo.addObserver( mBoundObserver );
				// addObserver above already pushed the source value through mBoundObserver, so
				// this call notifies only if the source changed in between.
				setValue( obs.getValue() );
			}
			else
				mBoundTo = null;
		}
	}
	
	//
	// Private methods
	//
	
	private synchronized void onValueChange( T oldValue, T newValue ) {
		// The value is stored before the loop so observers calling getValue see the new value; an
		// observer's exception is logged and the others still run.
		mValue = newValue;
		
		for ( ComparableObserver<T> observer : mObservers ) {
			try {
				observer.onChange(observer, oldValue, newValue);
			}
			catch (Exception e) {
				LOG.info(e);
			}
		}
	}
}
