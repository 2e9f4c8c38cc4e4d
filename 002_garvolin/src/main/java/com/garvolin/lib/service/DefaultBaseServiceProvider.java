/*
 * Default platform services built from system properties: the app name and title, the working and
 * home directories, and file-backed settings created on first use under the data root. No serial
 * port parser is offered.
 */
package com.garvolin.lib.service;

import com.garvolin.lib.serial_port.ASerialPortParser;
import com.garvolin.lib.settings.FileSettings;
import com.garvolin.lib.settings.Settings;

import java.io.File;

public class DefaultBaseServiceProvider implements BaseServiceProvider
{
    protected boolean mIsAppNameSet  = false;
    protected boolean mIsAppTitleSet  = false;
    protected Settings mSettings = null;

    private String mAppName = "app";
    private String mAppTitle = "title";

    public String getAppName()
    {
        // A missing property keeps the default and is looked up again on the next call; once a
        // non-empty value is found it is cached.
        if(!mIsAppNameSet)
        {
            String appname = System.getProperty("application.name", "");
            if(appname.compareTo("") != 0)
            {
                mAppName = appname;
                mIsAppNameSet = true;
            }
        }
        return mAppName;
    }
    public String getAppTitle()
    {
        if(!mIsAppTitleSet)
        {
            String appname = System.getProperty("application.title", "");
            if(appname.compareTo("") != 0)
            {
                mAppTitle = appname;
                mIsAppTitleSet = true;
            }
        }
        return mAppTitle;
    }
    public String getDefaultDir() { return System.getProperty("user.dir"); }
    public String getDataRootDir() { return System.getProperty("user.home") + "/TDK/" + getAppName();}

    public ServicePlatform getPlatform() {return ServicePlatform.DEFAULT;}


    public void setCutomSettings(Settings settings) { mSettings = settings; }
    public Settings getSettings()  
    { 
        if(mSettings == null)
        {
            // Built on first use unless custom settings were set; with the default name "app", the
            // file is app.set inside a data root dir that also ends in app.
            mSettings = new FileSettings(new File(getDataRootDir()+"/"+getAppName() + ".set"));
        }
        return  mSettings; 
    }
    public ASerialPortParser getSerialPortParser() { return null; }
}
