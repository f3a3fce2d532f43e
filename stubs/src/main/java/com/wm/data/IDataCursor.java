package com.wm.data;

import java.util.Map;

/**
 * Stand-in for the server's document cursor: it reads and writes the document it came from.
 */
public class IDataCursor {

	final Map<String, Object> data;

	public IDataCursor(Map<String, Object> data) {
		this.data = data;
	}
}
