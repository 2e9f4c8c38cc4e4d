/*
 * Receives the value passed to Observable.notifyObservers, plus itself as the first argument.
 */
package com.garvolin.lib.observe;

public interface Observer<T> {
	void update(Observer<T> observable, T arg);
}
