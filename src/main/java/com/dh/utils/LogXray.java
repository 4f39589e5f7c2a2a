/*
 * Wraps a log4j Logger so that each call writes only when PropertiesHandler reports logging as
 * activated. The flag is read on every call, so switching it takes effect at once.
 */
package com.dh.utils;

import com.dh.config.PropertiesHandler;

import org.apache.log4j.Logger;

public class LogXray {

	private static Logger log = Logger.getLogger(LogXray.class.getName());

	public static void info(String message) {
		if (PropertiesHandler.isLoggerActivated()) {
			log.info(message);
		}
	}

	/**
	 * Writes at warn level, the same level that warn uses.
	 */
	public static void error(String message) {
		if (PropertiesHandler.isLoggerActivated()) {
			log.warn(message);
		}
	}

	public static void debug(String message) {
		if (PropertiesHandler.isLoggerActivated()) {
			log.debug(message);
		}
	}	
	
	public static void fatal(String message) {
		if (PropertiesHandler.isLoggerActivated()) {
			log.fatal(message);
		}
	}	
	
	public static void warn(String message) {
		if (PropertiesHandler.isLoggerActivated()) {
			log.warn(message);
		}
	}	
}
