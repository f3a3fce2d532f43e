package com.zallador.is.monitor.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the monitor's API: an in-memory store of user-defined metric records that the host
 * fills.
 */
public class API {

	private static final API api = new API();

	private final List<ISearchResult> metrics = new CopyOnWriteArrayList<>();

	public static API get() {
		return api;
	}

	public void addPrometheusMetric(Map<String, Object> storedProps, long timestamp) {
		metrics.add(new ISearchResult(storedProps, timestamp));
	}

	public ISearchResults getPrometheusMetrics() {
		return new ISearchResults(1, new ArrayList<>(metrics));
	}
}
