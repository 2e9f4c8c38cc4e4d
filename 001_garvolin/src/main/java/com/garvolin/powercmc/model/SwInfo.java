/*
 * Returns the one fixed program Version, 1.6.0, created once as a static constant.
 */
package com.garvolin.powercmc.model;

import com.garvolin.lib.utils.Version;

public class SwInfo {

    private static final Version SOFTWARE_VERSION = new Version(1, 6, 0);

    public static Version getVersion() {
        return SOFTWARE_VERSION;
    }

}
