/*
 * Callback whose update takes an EventObserver and may throw IOException.
 */
package com.garvolin.lib.observe;

import java.io.IOException;

public interface EventObserver
{
    public void update(EventObserver observable) throws IOException;
}
