/*
 * Tells whether the JVM runs on Windows, from os.name's lowercase prefix.
 */
package com.dh.utils;

public class OsUtils {

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}
}
