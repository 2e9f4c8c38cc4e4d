/*
 * Receives the old and new value whenever a ComparableObservable reports a change.
 */
package com.garvolin.lib.observe;

public interface ComparableObserver<T extends Comparable<T>> {
	void onChange(final ComparableObserver<T> observable, T oldValue, T newValue);
}
