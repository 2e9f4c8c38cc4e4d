/*
 * Supplies app name and title from JVM system properties, a data root that falls back to a folder
 * under the user home, and file-backed settings built on first request. getSettings derives its
 * file path from getDataRootDir and getAppName, so setDataRootDir only affects settings if it is
 * called before the first getSettings call; after that the cached Settings object is returned
 * until setCutomSettings replaces it.
 */
package com.garvolin.lib.service;

import com.garvolin.lib.serial_port.ASerialPortParser;
import com.garvolin.lib.settings.FileSettings;
import com.garvolin.lib.settings.Settings;

import java.io.File;

public class DefaultBaseServiceProvider implements BaseServiceProvider {
    protected boolean mIsAppNameSet = false;
    protected boolean mIsAppTitleSet = false;
    protected Settings mSettings = null; // Use supplied settings

    /**
     * App name.
     */
    private String mAppName = "app";

    /**
     * App title.
     */
    private String mAppTitle = "title";

    /**
     * User data dir: <USER HOME>/TDK/<App Name>
     */
    private String mUserDataDir = null;


    @Override
    public String getAppName() {

        // The property is re-read on each call until a non-empty value is found; from then on the
        // cached name is kept even if the property changes later.
        if(!mIsAppNameSet) {
            String appName =  System.getProperty("application.name", "");

            if(appName.compareTo("") != 0) {
                mAppName = appName;
                mIsAppNameSet = true;
            }
        }

        return mAppName;
    }

    @Override
    public String getAppTitle() {
        if(!mIsAppTitleSet) {
            String appTitle = System.getProperty("application.title", "");

            if(appTitle.compareTo("") != 0) {
                mAppTitle = appTitle;
                mIsAppTitleSet = true;
            }
        }

        return mAppTitle;
    }

    @Override
    public ServicePlatform getPlatform() {
        return ServicePlatform.DEFAULT;
    }

    @Override
    public String getDefaultDir() {
        return System.getProperty("user.dir");
    }

    @Override
    public void setDataRootDir(String dir) {
        mUserDataDir = dir;
    }

    @Override
    public String getDataRootDir() {
        // An explicit root from setDataRootDir always wins over the derived default.
        if(mUserDataDir != null) { // User set user data dir
            return mUserDataDir;
        }
        // Example: with user.home set to /home/u and application.name unset, this yields
        // /home/u/TDK/app.
        return System.getProperty("user.home") + "/TDK/" + getAppName();
    }

    @Override
    public void setCutomSettings(Settings settings) {
        mSettings = settings;
    }

    @Override
    public Settings getSettings() {
        if (mSettings == null) { // Init default settings
            // Example: with the default root and name the file is <home>/TDK/app/app.set, so the
            // settings file sits inside the data root.
            mSettings = new FileSettings(new File(getDataRootDir() + "/" + getAppName() + ".set"));
        }
        return mSettings;
    }

    @Override
    public ASerialPortParser getSerialPortParser() {
        // This base returns null; DesktopBaseServiceProvider overrides it with a real parser.
        return null;
    }
}
