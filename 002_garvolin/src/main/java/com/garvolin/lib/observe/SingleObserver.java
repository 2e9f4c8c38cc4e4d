package com.garvolin.lib.observe;

/**
 * Observer that only receives the notified value.
 */
public interface SingleObserver<T> {
	/**
	 * Takes the value alone, unlike Observer.update, which also gets a reference.
	 */
	void update( T data );
}
