package com.telrira.bibliotech;

import com.almworks.sqlite4java.SQLite;

import org.junit.Assume;

/**
 * Skips the calling test where sqlite4java's native library can't load.
 */
public class NativeSQLite {

	public static void assumeLoaded() {
		try {
			SQLite.loadLibrary();
		} catch (Throwable t) {
			// UnsatisfiedLinkError is an Error, hence the Throwable catch. The assumption marks
			// the test skipped, not failed, and keeps the cause.
			Assume.assumeNoException("sqlite4java's native library can't load here", t);
		}
	}
}
