package com.garvolin.powercmc;

import com.garvolin.lib.devices.BrandOptions;
import com.garvolin.lib.devices.DeviceBrand;

/**
 * Parsing command line arguments.
 * Supported options:
 * <ul>
 * <li>WIELAND: Use the Wieland branding instead of the default TDK branding.</li>
 * <li>--minimized: App was started automatically.</li>
 * <li>developperMode: Enable the developer mode.</li>
 * </ul>
 */
public class ArgumentParser {

    private boolean mIsAutoStarted;
    private boolean mIsDeveloperMode;

    public ArgumentParser() {
        mIsAutoStarted = false;
    }

    /**
     * Parse the given {@code args}.
     *
     * @param args names of the options.
     */
    public void parse(String[] args) {

        // Every call resets to the default brand first, so the brand set here always comes from
        // the current args. A later branding argument overrides it.
        BrandOptions.setDeviceBrand(DeviceBrand.TDK);

        // Matching ignores case, and unknown arguments are skipped. Flags are only ever set here,
        // never cleared, so parsing again can only add to them.
        for (String arg : args) {

            if (arg.equalsIgnoreCase("WIELAND")) {
                BrandOptions.setDeviceBrand(DeviceBrand.WIELAND);
            } else if (arg.equalsIgnoreCase("--minimized")) {
                mIsAutoStarted = true;
            } else if (arg.equalsIgnoreCase("developperMode")) {
                mIsDeveloperMode = true;
            }
        }
    }

    public boolean isAutoStarted() {
        return mIsAutoStarted;
    }

    public boolean isDeveloperMode() {
        return mIsDeveloperMode;
    }
}
