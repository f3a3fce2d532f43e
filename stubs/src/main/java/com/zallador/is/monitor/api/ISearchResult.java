/*
 * Holds one metric record's stored properties and timestamp, read by name.
 */
package com.zallador.is.monitor.api;

import java.util.Map;

/**
 * Stand-in for the monitor's search record: its stored properties and its timestamp.
 */
public class ISearchResult {

	private final Map<String, Object> storedProps;
	private final long timestamp;

	public ISearchResult(Map<String, Object> storedProps, long timestamp) {
		this.storedProps = storedProps;
		this.timestamp = timestamp;
	}

	public Map<String, Object> getStoredProps() {
		return storedProps;
	}

	public String getStringValue(String name) {
		Object value = storedProps.get(name);
		return value == null ? null : value.toString();
	}

	public long getTimestamp() {
		return timestamp;
	}
}
