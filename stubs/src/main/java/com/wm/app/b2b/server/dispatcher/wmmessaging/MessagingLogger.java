/*
 * Trace and info calls alike write their arguments at FINE to the "messaging" logger; isLoggable
 * checks FINE.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the server's messaging log, written through java.util.logging at FINE with the
 * message number, alias, trigger and details.
 */
public class MessagingLogger {

	private static final Logger LOG = Logger.getLogger("messaging");

	public boolean isLoggable() {
		return LOG.isLoggable(Level.FINE);
	}

	private static void log(Object... parts) {
		LOG.fine(() -> Arrays.deepToString(parts));
	}

	public void logTrace(int message, String alias, String trigger, String[] args) {
		log(message, alias, trigger, args);
	}

	public void logTraceWithoutUUID(int message, String alias, String destination, String messageID, String trigger, String[] args) {
		log(message, alias, destination, messageID, trigger, args);
	}

	public void logInfo(int message, String alias, String trigger, String[] args) {
		log(message, alias, trigger, args);
	}

	public void logInfoWithoutUUID(int message, String alias, String destination, String messageID, String trigger, String[] args) {
		log(message, alias, destination, messageID, trigger, args);
	}
}
