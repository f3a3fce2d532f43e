package com.wm.app.b2b.server;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Stand-in for the server's message lookup. A short key "facility.number", such as "166.121",
 * names the bundle key "ISS.0166.0121"; {0}, {1} and so on are filled by MessageFormat.
 */
public class BundleUtil {

	public static ResourceBundle getBundle(String name) {
		return ResourceBundle.getBundle(name);
	}

	public static String getString(ResourceBundle bundle, String key, Object[] args) {
		String[] parts = key.split("\\.");
		if (parts.length == 2) {
			key = String.format("ISS.%04d.%04d", Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
		}
		return MessageFormat.format(bundle.getString(key), args);
	}
}
