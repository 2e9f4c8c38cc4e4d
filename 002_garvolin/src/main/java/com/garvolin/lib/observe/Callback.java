/*
 * Callback interface that hands one value of type T to run.
 */
package com.garvolin.lib.observe;

public interface Callback<T> {
	void run(T data);
}
