/*
 * Pushes values into two embedded web pages by building JavaScript calls and running them through
 * the script engines returned by SwObjects. Each call is skipped when its engine getter returns
 * null. The theme color is escaped because it is spliced into a quoted literal, while the integer
 * setters insert the number as it is; for example, 30 becomes setShutdownDelay('30').
 */
package com.garvolin.powercmc.view.devices;

import com.garvolin.powercmc.model.SwObjects;

public class WebEngineScripts {

    public static void setSVGStyles(String themeColor) {
        String escapedColor = escapeJs(themeColor);
        if (SwObjects.getDashboardEngine() != null) {
            SwObjects.getDashboardEngine().executeScript("updateStyles('" + escapedColor + "')");
        }
        if (SwObjects.getPcShutdownEngine() != null) {
            SwObjects.getPcShutdownEngine().executeScript("updateStyles('" + escapedColor + "')");
        }
    }

    public static void setPortDisabled() {
        if (SwObjects.getDashboardEngine() != null) {
            SwObjects.getDashboardEngine().executeScript("setPortStatus('inactive')");
        }
    }

    public static void setPortEnabled() {
        if (SwObjects.getDashboardEngine() != null) {
            SwObjects.getDashboardEngine().executeScript("setPortStatus('active')");
        }
    }

    public static void setShutdownDelayValue(int value) {
        if (SwObjects.getPcShutdownEngine() != null) {
            SwObjects.getPcShutdownEngine().executeScript("setShutdownDelay('" + value + "')");
        }
    }

    public static void setTaskTimeoutValue(int value) {
        if (SwObjects.getPcShutdownEngine() != null) {
            SwObjects.getPcShutdownEngine().executeScript("setTaskTimeoutTime('" + value + "')");
        }
    }

    public static void setShutdownTimeValue(int value) {
        if (SwObjects.getPcShutdownEngine() != null) {
            SwObjects.getPcShutdownEngine().executeScript("setShutdownTime('" + value + "')");
        }
    }

    // Escapes text for use inside a single-quoted JavaScript string literal.
    private static String escapeJs(String text) {
        // Backslashes are doubled first so that the backslashes added later for quotes and line
        // breaks are not doubled again; for example, a'b becomes a\'b. String.valueOf turns null
        // into the text null.
        return String.valueOf(text)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

}
