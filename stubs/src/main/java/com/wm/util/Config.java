package com.wm.util;

/**
 * Stand-in for the server's settings: each setting is read from the system properties.
 */
public class Config {

	public static int getIntProperty(int defaultValue, String key) {
		return Integer.getInteger(key, defaultValue);
	}

	public static boolean getBooleanProperty(boolean defaultValue, String key) {
		String value = System.getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}
}
