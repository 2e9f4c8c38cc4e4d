package com.garvolin.lib.utils;

/**
 * A three-part version number, major.minor.sub.
 */
public class Version {

	private final int mMajor;
	private final int mMinor;
	private final int mSub;

	public Version(int major, int minor, int sub) {
		mMajor = major;
		mMinor = minor;
		mSub = sub;
	}

	/**
	 * Greater than 0 when a is newer than b, 0 when they are equal, less than 0 when a is older.
	 */
	public static int compareVersions(Version a, Version b) {
		if (a.mMajor != b.mMajor) {
			return Integer.compare(a.mMajor, b.mMajor);
		}
		if (a.mMinor != b.mMinor) {
			return Integer.compare(a.mMinor, b.mMinor);
		}
		return Integer.compare(a.mSub, b.mSub);
	}

	@Override
	public String toString() {
		return mMajor + "." + mMinor + "." + mSub;
	}
}
