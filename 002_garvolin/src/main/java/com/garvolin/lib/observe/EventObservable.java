/*
 * Broadcasts an event with no data to two observer lists. Plain observers are called in order on
 * the caller's thread while the instance lock is held, then GUI observers are called in one
 * TlnFxThreadUtils.runAndWait call. An exception from any observer is logged and does not stop the
 * others.
 */
package com.garvolin.lib.observe;

import com.garvolin.lib.log.Logger;
import com.garvolin.lib.utils.TlnFxThreadUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventObservable {
	static final Logger LOG = Logger.getLogger( EventObservable.class );
	
    private List<EventObserver> mObservers = new CopyOnWriteArrayList<EventObserver>();
    private List<EventObserver> mObserversGui = new CopyOnWriteArrayList<EventObserver>();

	public void addObserver(EventObserver observer) {
		// Duplicates are kept, so an observer added twice is called twice per notification; remove
		// drops one occurrence.
		mObservers.add(observer);
    }

	public void removeObserver(EventObserver observer) {
		if ( false == mObservers.remove(observer) )
			LOG.info("EventObserver not present on the list " + observer);
    }

	public void addObserverGui(EventObserver observer) {
		mObserversGui.add(observer);
    }
	
	public void removeObserverGui(EventObserver observer) {
		if ( false == mObserversGui.remove(observer) )
			LOG.info("Observer not present on the GUI list " + observer);
    }

	public void notifyObservers() {
		synchronized (this) {
		for ( EventObserver observer : mObservers ) {
			try {
				observer.update(observer);
			}
			catch (Exception e) {
				LOG.info(e);
			}
        }
		}
		if (mObserversGui.size() > 0)
			TlnFxThreadUtils.runAndWait( () -> {
				for ( EventObserver observer : mObserversGui ) {
					try {
						observer.update(observer);
					}
					catch (Exception e) {
						LOG.info(e);
					}
				}
			} );
    }
}
