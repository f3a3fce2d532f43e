package com.wm.stats.prometheus;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Stand-in for the server's Prometheus provider base; the host label is this machine's name.
 */
public abstract class PrometheusStatsProvider {

	public abstract String getProductName();

	public abstract List<PrometheusStats> getPrometheusStats();

	public static String getHostForLabel() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
