/*
 * Builds the list of Prometheus metrics this server exports by reading its own statistics services
 * and the monitor API. getPrometheusStats first invokes the general stats service and maps its
 * fields onto fixed metric names. It then reads the per-service stats and circuit-breaker stats,
 * appends user-defined metrics from the monitor API, and finally adds a host label to every
 * metric. Each failing invocation is logged and skipped rather than rethrown, so the caller may
 * get a partial list. String fields go through checkStatValue, which turns a missing or
 * placeholder value into "0".
 */
package com.wm.app.b2b.server.stats.prometheus;

import com.zallador.is.monitor.api.API;
import com.zallador.is.monitor.api.ISearchResult;
import com.zallador.is.monitor.api.ISearchResults;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.lang.ns.NSName;
import com.wm.stats.prometheus.PrometheusStats;
import com.wm.stats.prometheus.PrometheusStatsProvider;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PrometheusStatsProviderImpl extends PrometheusStatsProvider {

/**
 * Service names invoked through Service.doInvoke; each is resolved with NSName.create at call
 * time.
 */
private static final String IS_STATS_SERVICE = "wm.server.query:getStats";
private static final String IS_SERVICE_STATS_SERVICE = "wm.server.query:getServiceStats";
private static final String IS_CIRCUIT_BREAKER_STATS_SERVICE = "wm.server.query:getCircuitBreakerStats";
/**
 * Value of the "execStat" property that marks a user-defined metric result as still in flight;
 * such results are dropped from the export.
 */
private static final String INFLIGHT_SERVICE_EXECUTION = "U";

	/**
	 * Product identifier the base provider uses to tell this provider apart; it is a constant and
	 * does not depend on server state.
	 */
	public String getProductName() {
		return "IS";
	}

	/**
	 * Gathers all metrics for one scrape in a fixed order: server stats, per-service stats,
	 * circuit-breaker stats, then user-defined metrics. The host label is added last so that every
	 * entry carries it, including user-defined ones. Nothing is cached, so each call invokes the
	 * services again.
	 */
	public List<PrometheusStats> getPrometheusStats() {
		// Starts as an empty Values so that the field reads below still have an object to work on
		// if the stats service throws.
		Values in = new Values();
		try {
		in = Service.doInvoke(NSName.create(IS_STATS_SERVICE), new Values());
		} catch (Exception e) {
			// The error is only logged. Execution continues and the metrics below are built from
			// whatever `in` holds at this point.
			Server.logError(e);
		}
		// One timestamp, taken once, is shared by every built-in metric in this scrape.
		// User-defined metrics instead use the timestamp of their own search result.
		final String timestamp = Long.toString(System.currentTimeMillis());
		ArrayList<PrometheusStats> stats = new ArrayList<PrometheusStats>();
		PrometheusStats pStat;
		// Uptime and the memory fields are read with getLong rather than getString, so they do not
		// pass through checkStatValue and its "0" fallback.
		long uptime = in.getLong("uptimeInSeconds");
		pStat = new PrometheusStats("sag_is_uptime_seconds", Long.toString(uptime),timestamp, "Uptime for Server");
		stats.add(pStat);
		// memory values are reported in KB and exported in bytes
		long mem = in.getLong("maxMem") * 1024;
		pStat = new PrometheusStats("sag_is_max_memory_bytes", Long.toString(mem),timestamp, "The maximum memory for JVM." );
		stats.add(pStat);
		// Same KB-to-bytes scaling as maxMem; for example, a totalMem of 2048 becomes 2097152
		// bytes.
		mem = in.getLong("totalMem") * 1024;
		pStat = new PrometheusStats("sag_is_total_memory_bytes", Long.toString(mem), timestamp, "The total memory for JVM.");
		stats.add(pStat);
		mem = in.getLong("freeMem") * 1024;
		pStat = new PrometheusStats("sag_is_free_memory_bytes", Long.toString(mem), timestamp, "The total free memory for JVM.");
		stats.add(pStat);
		mem = in.getLong("usedMem") * 1024;
		pStat = new PrometheusStats("sag_is_used_memory_bytes", Long.toString(mem), timestamp, "The total used memory for JVM.");
		stats.add(pStat);
		// From here on, fields are read as strings and passed through as-is after checkStatValue.
		// The exported value is whatever text the stats service returned, with no parsing or unit
		// conversion.
		pStat = new PrometheusStats("sag_is_services", checkStatValue(in.getString("svrT")), timestamp, "The total number of running services currently active.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_max_services", checkStatValue(in.getString("svrTMax")), timestamp, "The highest number of running services that have ever been active concurrently on the server.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_service_threads", checkStatValue(in.getString("srvThreadCount")), timestamp, "The total number of service threads currently active.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_peak_service_threads", checkStatValue(in.getString("srvThreadCountPeak")), timestamp, "The highest number of service threads that have ever been active concurrently.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_system_threads", checkStatValue(in.getString("sysT")),timestamp, "The total number of system threads currently active." );
		stats.add(pStat);	
		pStat = new PrometheusStats("sag_is_max_system_threads", checkStatValue(in.getString("sysTMax")), timestamp, "The highest number of system threads that have ever been active concurrently on the server.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_number_current_connections", checkStatValue(in.getString("conn")), timestamp, "The total number of sessions currently active.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_max_connections", checkStatValue(in.getString("connMax")), timestamp, "The highest number of sessions that have ever run concurrently on the server.");
		stats.add(pStat);

		pStat = new PrometheusStats("sag_is_average_connection_time", checkStatValue(in.getString("connAvg")), timestamp, "The average time per connection." );
		stats.add(pStat);		
		pStat = new PrometheusStats("sag_is_http_requests", checkStatValue(in.getString("reqTotal")), timestamp, "The total number of requests that were completed during the polling interval.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_total_http_requests",checkStatValue(in.getString("reqLifetime")),timestamp,"The total number of requests that were completed since the server was started.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_avg_time_per_http_requests", checkStatValue(in.getString("reqAvg")), timestamp, "The average time per HTTP request." );
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_service_starts_per_minute", checkStatValue(in.getString("newSvcPM")), timestamp, "The number of Service starts per minute.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_service_completions_per_minute", checkStatValue(in.getString("endSvcPM")), timestamp, "The number of Service completions per minute.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_request_starts_per_minute", checkStatValue(in.getString("newReqPM")), timestamp, "The number of Request starts per minute."); 
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_request_completions_per_minute", checkStatValue(in.getString("endReqPM")), timestamp, "The number of Request completions per minute.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_number_nonservice_errors", checkStatValue(in.getString("errSys")), timestamp, "The number of non-Service errors." );
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_number_service_errors", checkStatValue(in.getString("errSvc")), timestamp, "The number of Service errors.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_number_service_invokes", checkStatValue(in.getString("svcInvokeMetric")), timestamp, "The number of Service invokes and errors.");
		stats.add(pStat);
		
		pStat = new PrometheusStats("sag_is_server_startup_Time", checkStatValue(in.getString("startTimeEpoch")), timestamp, "The Service startup time (epoch time).");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_number_service_errors_per_minute", checkStatValue(in.getString("errSvcPM")), timestamp, "The number of Service errors in the last minute.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_number_service_errors_excluding_internal_svc_per_minute",
								 checkStatValue(in.getString("errSvcPMwoISInternalSvc")),
								 timestamp, "The number of Service errors excluding IS Internal services in the last minute.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_number_sessions_used", checkStatValue(in.getString("ssnUsed")), timestamp, "The number of sessions currently active.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_peak_number_sessions", checkStatValue(in.getString("ssnPeak")), timestamp, "The highest number of sessions that have ever run concurrently on the server.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_max_number_sessions_allowed", checkStatValue(in.getString("ssnMax")), timestamp, "The maximum number of HTTP Sessions allowed.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_current_stateful_sessions", checkStatValue(in.getString("connStatefulSessionsCurrent")), timestamp, "The number of current stateful HTTP Sessions.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_peak_stateful_sessions", checkStatValue(in.getString("connStatefulSessionsPeak")), timestamp, "The peak number of stateful HTTP Sessions.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_stateful_sessions_limit", checkStatValue(in.getString("connStatefulSessionsLimit")), timestamp, "The maximum number of stateful HTTP Sessions allowed.");
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_request_duration", checkStatValue(in.getString("reqDur")), timestamp, "The total service request time duration for this interval." );
		stats.add(pStat);
		pStat = new PrometheusStats("sag_is_total_request_durations", checkStatValue(in.getString("reqTotDur")), timestamp, "The total server duration time since last server restart.");
		stats.add(pStat);

		pStat = new PrometheusStats( "sag_is_service_count", checkStatValue(in.getString("svcCount")), timestamp, "The number of services of custom packages loaded.");
		stats.add(pStat);
		pStat = new PrometheusStats( "sag_is_adapter_count", checkStatValue(in.getString("adapterCount")), timestamp, "The number of adapters loaded."); 
		stats.add(pStat);
		pStat = new PrometheusStats( "sag_is_custom_package_count", checkStatValue(in.getString("packageCount")), timestamp, "The number of custom packages loaded.");
		stats.add(pStat);
		pStat = new PrometheusStats( "sag_is_system_package_count", checkStatValue(in.getString("systemPackageCount")),timestamp, "The number of system packages loaded."); 
		stats.add(pStat);
		pStat = new PrometheusStats( "sag_is_cloudstream_count", checkStatValue(in.getString("cloudStreamCount")), timestamp, "The number of cloud stream connectors loaded."); 
		stats.add(pStat);

		// The git connection metrics are emitted only when Server.inILive() is true. They use the
		// sag_wmic_ prefix instead of sag_is_.
		if (Server.inILive()) {
			pStat = new PrometheusStats( "sag_wmic_git_connection_count", checkStatValue(in.getString("gitConnectionCount")), timestamp, "The number of git connections loaded.");
			stats.add(pStat);
		}

		if (Server.inILive()) {
			pStat = new PrometheusStats( "sag_wmic_git_connection_error_count", checkStatValue(in.getString("gitConnectionErrorCount")), timestamp, "The number of git connections errors.");
			stats.add(pStat);
		}

		// Both default to empty Values. If the first invoke throws, the circuit-breaker invoke is
		// never reached and cbStats stays empty.
		Values svcStats = new Values();
		Values cbStats = new Values();
		// The service-stats query receives the flag prometheus=Y as its only input. The
		// circuit-breaker query is called with an empty input.
		svcStats.put("prometheus","Y");
		try {
			svcStats = Service.doInvoke(NSName.create(IS_SERVICE_STATS_SERVICE), svcStats);						  
			cbStats = Service.doInvoke(NSName.create(IS_CIRCUIT_BREAKER_STATS_SERVICE), cbStats);						  
		} catch (Exception e) {
			Server.logError(e);
		}

		// Each entry in the "SvcStats" array produces nine metrics, each labelled service=<name>.
		// A null array skips the loop entirely.
		Values[] svcs = svcStats.getValuesArray("SvcStats");
		if (svcs != null)
		for (Values v:svcs) {
			// The per-service entries key the service name as "name", while the circuit-breaker
			// entries below use "serviceName".
			String serviceName = v.getString("name");	
			pStat = new PrometheusStats("sag_is_service_number_access", checkStatValue(v.getString("sAccessTotal")) , timestamp, "The number of times that the service has executed since the server was last started.");
			pStat.addLabels("service", serviceName);
			stats.add(pStat);
			pStat = new PrometheusStats("sag_is_service_number_running", checkStatValue(v.getString("sRunning")) , timestamp,  "The number of service is executing on the server at this instance." );
			pStat.addLabels("service", serviceName);
			stats.add(pStat);
			pStat = new PrometheusStats("sag_is_service_number_cache_hit", checkStatValue(v.getString("cHitTotal")) , timestamp, "The total number of times that a cached result for this service has been accessed (hit).");
			pStat.addLabels("service", serviceName);
			stats.add(pStat);
			pStat = new PrometheusStats("sag_is_service_cache_hit_ratio",  checkStatValue(v.getString("cHitRatio")),timestamp,  "The percentage of service requests that have been fulfilled by retrieving the results from cache.");
			pStat.addLabels("service", serviceName);
			stats.add(pStat);
			pStat = new PrometheusStats("sag_is_service_cache_entries", checkStatValue(v.getString("cEntries")), timestamp, "The number of active cache entries for the service.");
			pStat.addLabels("service", serviceName);
			stats.add(pStat);
			pStat = new PrometheusStats("sag_is_service_cache_expires", checkStatValue(v.getString("cExpires")), timestamp, "The number of expired cache entries for the service."); 			
			pStat.addLabels("service", serviceName);
			stats.add(pStat);
			pStat = new PrometheusStats("sag_is_service_number_prefetch", checkStatValue(v.getString("cPrefetchTotal")), timestamp, "The total number of times the server has prefetched and cached the results for the service.");
			pStat.addLabels("service", serviceName);
			stats.add(pStat);
			pStat = new PrometheusStats("sag_is_service_number_recent_prefetch", checkStatValue(v.getString("cPrefetched")), timestamp, "The total number of times the server has prefetched and cached the results for the service in the last poll interval (10 mins default)"); 
			pStat.addLabels("service", serviceName);
			stats.add(pStat);
			pStat = new PrometheusStats("sag_is_service_number_errors", checkStatValue(v.getString("cSvcErrors")), timestamp, "The total number of errors for the service.");
			pStat.addLabels("service", serviceName);
			stats.add(pStat);

			if (Server.inILive()) {
				// The host label value is fetched here as a fallback for env, separately from the
				// host label added to every metric at the end.
				String host = PrometheusStatsProvider.getHostForLabel();
				String env = v.getString("env");
				// An empty or missing env falls back to the host, so a tenant without an env value
				// is reported under the host name.
				if (env == null || env.isEmpty()) {
					env = host;
				}
				String stage = v.getString("stage");
				// Both labels are required. If env is still null, because the host was also null,
				// or stage is missing, the three tenant and stage metrics for this service are not
				// emitted.
				if (env != null && stage != null) {
					pStat = new PrometheusStats("sag_wmic_integrations_total", checkStatValue(v.getString("tAccessTotal")) , timestamp, "The total number of service executed for tenant and stage.");
					pStat.addLabels("env", env);
					pStat.addLabels("stage", stage);
					stats.add(pStat);
			
					pStat = new PrometheusStats("sag_wmic_integrations_inprogress_total", checkStatValue(v.getString("tRunning")) , timestamp, "The total number of service inprogress for tenant and stage.");
					pStat.addLabels("env", env);
					pStat.addLabels("stage", stage);
					stats.add(pStat);
					
					pStat = new PrometheusStats("sag_wmic_integrations_error_total", checkStatValue(v.getString("tSvcErrors")) , timestamp, "The total number of service completed with errors for tenant and stage.");
					pStat.addLabels("env", env);
					pStat.addLabels("stage", stage);
					// Only the error counter gets a type=error label. The total and in-progress
					// counters carry env and stage labels only.
					pStat.addLabels("type", "error");

					stats.add(pStat);
				}
			}
		}

		// Reuses the same svcs variable for the circuit-breaker array, which also sits under the
		// key "SvcStats". Each entry gives two metrics labelled by service.
		svcs = cbStats.getValuesArray("SvcStats");
		if (svcs != null)
		for (Values v:svcs) {
			String serviceName = v.getString("serviceName");	
			pStat = new PrometheusStats("sag_is_service_number_circuit_open", checkStatValue(v.getString("circuitOpenCount")), timestamp, "The number of times circuit was opened since Server start.");
			pStat.addLabels("service", serviceName);
			stats.add(pStat);
			pStat = new PrometheusStats("sag_is_service_number_circuit_open_request", checkStatValue(v.getString("requestCount")), timestamp, "The number of requests received when circuit was in Open state.");
			pStat.addLabels("service", serviceName);
			stats.add(pStat);
		}

		// add user defined prometheus metrics
		ISearchResults searchResults = null;
		try {
			// Property names that must not become labels: "key" names the value field,
			// "metricName" is the metric name, and "desc" is the help text.
			Set<String> skipFields = new HashSet<String>();
			skipFields.add("key");
			skipFields.add("metricName");
			skipFields.add("desc");
       		searchResults = API.get().getPrometheusMetrics();
			// Results are processed only when the search reports status 1. Any other status, or a
			// null result, adds no user-defined metrics.
			if(searchResults != null && 1 == searchResults.getStatus()) {
				Iterator<ISearchResult> iter = searchResults.iterator();
				while(iter.hasNext()) {
					ISearchResult sr = iter.next();
					// "key" does not hold the value itself. It holds the name of another property
					// whose value is the metric reading, and that value is looked up with
					// getStringValue(fieldName).
					String fieldName = sr.getStringValue("key");
					String metricName = sr.getStringValue("metricName");
					if (INFLIGHT_SERVICE_EXECUTION.equals(sr.getStringValue("execStat"))) {
						// metrics for the in flight transaction should not be added
						continue;
					}
					// A result is skipped when either the value field name or the metric name is
					// null or empty, since neither the value nor the metric could be resolved.
					if (!StringUtils.isNotEmpty(fieldName) || !StringUtils.isNotEmpty(metricName)) {
						continue;
					}
					pStat = new PrometheusStats(metricName,
											checkStatValue(sr.getStringValue(fieldName)),
											Long.toString(sr.getTimestamp()),
											sr.getStringValue("desc"));
					// Every other stored property becomes a label, and nsName is renamed to
					// service. For example, {key:"count", metricName:"m", desc:"d", count:"5",
					// nsName:"a:b"} yields metric m with value 5 and label service=a:b. Because
					// execStat is not in skipFields, a non-empty execStat other than "U" is also
					// exported as a label.
					for (String name : sr.getStoredProps().keySet()) {
						if ((!fieldName.equals(name))  && !skipFields.contains(name)) {
							String labelName = name;
							String value = sr.getStringValue(name);
							if ("nsName".equals(name)) {
								labelName = "service";
							}
							// Label values that are empty or the literal text "null" are left off,
							// so a property with no real value adds no label.
							if (StringUtils.isNotEmpty(value) && !"null".equals(value)) {
								pStat.addLabels(labelName, value);
							}
						}
					}
					stats.add(pStat);
				} 
	     	}
		} catch (Exception e) {
			// Any exception while reading user-defined metrics stops the rest of that loop.
			// Metrics already added to stats, built-in or user-defined, are still returned.
			Server.logError(e);
		} finally {
			// The search results are closed in finally, so the close happens on the normal path,
			// after a status other than 1, and after an exception.
			if (searchResults != null) {
				searchResults.close();
			}
		}

		// The host label is added after every list is built, so each returned metric, built-in or
		// user-defined, carries it.
		String host = PrometheusStatsProvider.getHostForLabel();
		for (PrometheusStats stat:stats) {
			stat.addLabels("host", host);
		}

		return stats;
	}

	/**
	 * Maps a missing value or the HTML placeholder "&nbsp;" to "0" so every metric has a value.
	 * Anything else is returned unchanged, with no numeric check.
	 */
	private static final String checkStatValue(String stat) {
		// For example, null and "&nbsp;" both give "0", while "42" and "n/a" are returned
		// unchanged.
		if (stat == null || stat.equals("&nbsp;")) {
			return "0";
		}
		return stat;
	}

}
