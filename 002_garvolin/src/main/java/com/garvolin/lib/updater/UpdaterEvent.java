/*
 * An event sent to Updater observers, made of a Type and an untyped argument whose meaning depends
 * on the type. Updater passes the content length for DOWNLOAD_STARTED, an int[] of downloaded and
 * total bytes for DOWNLOAD_UPDATE, and the File for DOWNLOAD_COMPLETED. It passes the exception
 * for DOWNLOAD_FAILED and a NoUpdateReason for FINISHED.
 */
package com.garvolin.lib.updater;

public class UpdaterEvent {
    public enum Type {
        STARTED, DOWNLOAD_STARTED, DOWNLOAD_UPDATE, DOWNLOAD_COMPLETED, DOWNLOAD_FAILED, FINISHED;
    }

    public enum NoUpdateReason {
        NO_UPDATE_AVAILABLE, USER_CANCELED, DOWNLOAD_FAILED;
    }
    private final Type mType;
    private final Object mArg;

    protected UpdaterEvent(Type type, Object arg) {
        mType = type;
        mArg = arg;
    }

    public Type getType() {
        return mType;
    }

    public Object getArg() {
        return mArg;
    }

    @Override
    public String toString() {
        return mType.toString();
    }
}
