package com.wm.app.b2b.server;

import com.wm.util.Config;

/**
 * Stand-in for the server itself: its error log and whether it runs as the cloud (iLive) edition,
 * read from the setting watt.server.iLive.
 */
public class Server {

	public static void logError(Throwable t) {
		System.err.println("[ERROR] " + t);
	}

	public static boolean inILive() {
		return Config.getBooleanProperty(false, "watt.server.iLive");
	}
}
