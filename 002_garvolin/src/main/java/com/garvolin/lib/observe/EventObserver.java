/*
 * Receives an event carrying no data; the argument is the observer itself.
 */
package com.garvolin.lib.observe;

public interface EventObserver {
	void update(EventObserver observable );
}
