/*
 * Holds one entry of the update server's release list: its version, installer file name, base64
 * signature, date text and change lines. Updater builds these from the downloaded XML. It then
 * uses the installer name and signature to fetch and verify the download. The change list is
 * stored and returned as the same object that was passed in.
 */
package com.garvolin.lib.updater;

import com.garvolin.lib.utils.Version;

import java.util.List;

public class Release {
    private final Version mVersion;
    private final String mInstaller;
    private final String mSignature;


    private final String mDate;
    private final List<String> mChanges;

    public Release(Version version, String installer, String signature, String date, List<String> changes) {
        mVersion = version;
        mInstaller = installer;
        mSignature = signature;
        mDate = date;
        mChanges = changes;
    }

    public Version getVersion() {
        return mVersion;
    }

    public String getInstaller() {
        return mInstaller;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getDate() {
        return mDate;
    }

    public List<String> getChanges() {
        return mChanges;
    }

    @Override
    public String toString() {
        // Produces the version, date and signature, then each change on its own tab-indented line,
        // with CRLF line endings. Updater logs releases in this form when it suggests an update.
        String str = "";
        str += mVersion.toString();
        str += ", " + mDate;
        str += ", Signature: " + mSignature;
        for (String change: mChanges) {
            str += "\r\n\t-" + change;
        }
        str += "\r\n";
        return str;
    }
}
