/*
 * Logs to the "journal" logger as "facility.message detail"; array debug details print their
 * elements.
 */
package com.wm.util;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the server's journal log, written through java.util.logging with the facility and
 * message numbers in front.
 */
public class JournalLogger {

	private static final Logger LOG = Logger.getLogger("journal");

	public static void logDebugPlus(int level, int message, int facility, Object detail) {
		LOG.fine(() -> facility + "." + message + " " + (detail instanceof Object[] ? Arrays.toString((Object[]) detail) : detail));
	}

	public static void logInfo(int message, int facility, String detail) {
		LOG.info(facility + "." + message + " " + detail);
	}

	public static void logWarning(int message, int facility, String detail, Throwable t) {
		LOG.log(Level.WARNING, facility + "." + message + " " + detail, t);
	}

	public static void logError(int message, int facility, String detail) {
		LOG.severe(facility + "." + message + " " + detail);
	}
}
