package com.zallador.is.monitor.api;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the monitor's search answer: a status (1 when it answered) and its records until
 * closed.
 */
public class ISearchResults {

	private final int status;
	private List<ISearchResult> results;

	public ISearchResults(int status, List<ISearchResult> results) {
		this.status = status;
		this.results = results;
	}

	public int getStatus() {
		return status;
	}

	public Iterator<ISearchResult> iterator() {
		return results.iterator();
	}

	public void close() {
		results = Collections.emptyList();
	}
}
