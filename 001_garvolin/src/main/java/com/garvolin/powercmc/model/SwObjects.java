/*
 * Keeps process-wide static references to the main Scene and two WebEngines, stored by whatever
 * code creates them and read back elsewhere, plus a fixed release type.
 */
package com.garvolin.powercmc.model;

import javafx.scene.Scene;
import javafx.scene.web.WebEngine;

public class SwObjects {

    public enum RELEASE_TYPE {
        OFFICIAL,
        TEST_PURPOSE,
    }

    /**
     * Final and static, so getReleaseType always returns OFFICIAL.
     */
    private final static RELEASE_TYPE sReleaseType = RELEASE_TYPE.OFFICIAL;

    /**
     * Each reference is null until its setter runs, and a later call replaces it.
     */
    private static Scene mGlobalScheme;
    private static WebEngine mDashboardEngine;
    private static WebEngine mPcShutdownEngine;

    public static void setGlobalScene(Scene scene) {
        mGlobalScheme = scene;
    }

    public static Scene getGlobalScheme() {
        return mGlobalScheme;
    }

    public static void setDashboardEngine(WebEngine dwe) {
        mDashboardEngine = dwe;
    }

    public static WebEngine getDashboardEngine() {
        return mDashboardEngine;
    }

    public static void setPcShutdownEngine(WebEngine pcse) {
        mPcShutdownEngine = pcse;
    }

    public static WebEngine getPcShutdownEngine() {
        return mPcShutdownEngine;
    }

    public static RELEASE_TYPE getReleaseType() {
        return sReleaseType;
    }
}
