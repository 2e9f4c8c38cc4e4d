/*
 * Passes one value to two observer lists. Plain observers run in order on the caller's thread
 * under the instance lock, then GUI observers run in one TlnFxThreadUtils.runAndWait call. The
 * lists are CopyOnWriteArrayList, so observers added or removed during a notification affect only
 * later notifications.
 */
package com.garvolin.lib.observe;

import com.garvolin.lib.log.Logger;
import com.garvolin.lib.utils.TlnFxThreadUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Observable<T> {
	static final Logger LOG = Logger.getLogger( Observable.class );
	
    private List<Observer<T>> mObservers = new CopyOnWriteArrayList<Observer<T>>();
    private List<Observer<T>> mObserversGui = new CopyOnWriteArrayList<Observer<T>>();

	public void addObserver(Observer<T> observer) {
		mObservers.add(observer);
    }

	public void removeObserver(Observer<T> observer) {
		if ( false == mObservers.remove(observer) )
			LOG.info("Observer not present on the list " + observer);
    }

	public void addObserverGui(Observer<T> observer) {
		mObserversGui.add(observer);
    }
	
	public void removeObserverGui(Observer<T> observer) {
		if ( false == mObserversGui.remove(observer) )
			LOG.info("Observer not present on the GUI list " + observer);
    }

	public void notifyObservers(T arg) {
		synchronized (this) {
		for ( Observer<T> observer : mObservers ) {
			try {
				observer.update(observer, arg);
			}
			catch (Exception e) {
				LOG.info(e);
			}
        }
		}
		if (mObserversGui.size() > 0)
			TlnFxThreadUtils.runAndWait( () -> {
				for ( Observer<T> ob : mObserversGui ) {
					try {
						ob.update(ob, arg);
					} catch (Exception e) {
						// GUI failures are printed to standard error as well as logged, unlike
						// failures of plain observers.
						e.printStackTrace();
						LOG.info(e);
					}
				}
			} );
    }
}
