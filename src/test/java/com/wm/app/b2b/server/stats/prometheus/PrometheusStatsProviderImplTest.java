/*
 * Tests PrometheusStatsProviderImpl against fake server services and one user metric, all set up
 * once in registerStatsServices. Each test builds a new provider and renders every stat to text
 * with its HELP line removed. It then finds lines by metric name and checks the labels, value and
 * timestamp. The Service registry is a static map, so registrations last across tests. The test
 * that replaces getStats restores it in finally, and the cloud-mode property is cleared after each
 * test.
 */
package com.wm.app.b2b.server.stats.prometheus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.is.monitor.api.API;
import com.wm.app.b2b.server.Service;
import com.wm.stats.prometheus.PrometheusStatsProvider;
import com.wm.util.Values;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PrometheusStatsProviderImplTest {

	/**
	 * Tail of every label set, such as ",host=\"h\"}". Metrics whose only label is host use
	 * substring(1) to drop the leading comma.
	 */
	static final String HOST = ",host=\"" + PrometheusStatsProvider.getHostForLabel() + "\"}";

	/**
	 * Pairs alternate key and value, so values("a", "1", "b", 2) gives a → "1" and b → 2. An odd
	 * count fails at pairs[i + 1], and a key that is not a String fails the cast.
	 */
	static Values values(Object... pairs) {
		Values values = new Values();
		for (int i = 0; i < pairs.length; i += 2)
			values.put((String) pairs[i], pairs[i + 1]);
		return values;
	}

	static void metric(long timestamp, Object... pairs) {
		Map<String, Object> props = new HashMap<>(values(pairs));
		API.get().addPrometheusMetric(props, timestamp);
	}

	static void registerServerStats() {
		// The tests expect uptimeInSeconds "12" to come out as 12 and maxMem "2" as 2048. Given
		// only these keys, they expect sag_is_services and sag_is_max_system_threads to be 0.
		Service.register("wm.server.query:getStats", in -> values("uptimeInSeconds", "12", "maxMem", "2", "svrT", "&nbsp;"));
	}

	@BeforeAll
	static void registerStatsServices() {
		registerServerStats();
		// env is empty here, which the cloud-mode test needs to see the host used as the env
		// label. tAccessTotal 9 shows up only there.
		Service.register("wm.server.query:getServiceStats", in -> values("SvcStats", new Values[] {
				values("name", "pkg:svc", "sAccessTotal", "5", "env", "", "stage", "dev", "tAccessTotal", "9") }));
		Service.register("wm.server.query:getCircuitBreakerStats", in -> values("SvcStats", new Values[] {
				values("serviceName", "pkg:cb", "circuitOpenCount", "3") }));
		metric(42, "key", "orders", "orders", "17", "metricName", "shop_orders", "desc", "Orders.", "nsName", "pkg:svc", "region", "null", "zone", "");
	}

	@AfterEach
	void leaveCloudMode() {
		System.clearProperty("watt.server.iLive");
	}

	static List<String> lines() {
		// Removes only a leading "# HELP ..." line up to its first newline, so each string starts
		// with the sample name.
		return new PrometheusStatsProviderImpl().getPrometheusStats().stream()
				.map(stat -> stat.toString().replaceFirst("(?s)^# HELP [^\n]*\n", "")).collect(Collectors.toList());
	}

	static String line(List<String> lines, String name) {
		// Requiring "{" right after the name keeps "sag_is_services" from matching a longer name
		// with the same prefix. No match gives null, so the caller's startsWith fails with an
		// exception.
		return lines.stream().filter(line -> line.startsWith(name + "{")).findFirst().orElse(null);
	}

	@Test
	void statsCarryTheirValuesLabelsAndHost() {
		List<String> lines = lines();
		String host = HOST.substring(1);
		// A sample reads name{labels} value timestamp. Checking up to the space after the value
		// fixes the value but leaves the timestamp free.
		assertTrue(line(lines, "sag_is_uptime_seconds").startsWith("sag_is_uptime_seconds{" + host + " 12 "));
		assertTrue(line(lines, "sag_is_max_memory_bytes").startsWith("sag_is_max_memory_bytes{" + host + " 2048 "));
		assertTrue(line(lines, "sag_is_services").startsWith("sag_is_services{" + host + " 0 "));
		assertTrue(line(lines, "sag_is_max_system_threads").startsWith("sag_is_max_system_threads{" + host + " 0 "));
		assertTrue(line(lines, "sag_is_service_number_access").startsWith("sag_is_service_number_access{service=\"pkg:svc\"" + HOST + " 5 "));
		assertTrue(line(lines, "sag_is_service_number_circuit_open").startsWith("sag_is_service_number_circuit_open{service=\"pkg:cb\"" + HOST + " 3 "));
		assertEquals("shop_orders{service=\"pkg:svc\"" + HOST + " 17 42", line(lines, "shop_orders"));
		// Every line must have the host label, followed by a space, as its last label.
		assertTrue(lines.stream().allMatch(line -> line.contains(host + " ")));
		assertTrue(lines.stream().noneMatch(line -> line.startsWith("sag_wmic_")));
	}

	@Test
	void aFailingServerStatsServiceLeavesTheOtherMetrics() {
		// The Service stub wraps this exception in a ServiceException. Uptime is expected to fall
		// to 0 while the service metrics stay.
		Service.register("wm.server.query:getStats", in -> { throw new IllegalStateException("stats failed"); });
		try {
			List<String> lines = lines();
			assertTrue(line(lines, "sag_is_uptime_seconds").startsWith("sag_is_uptime_seconds{" + HOST.substring(1) + " 0 "));
			assertTrue(line(lines, "sag_is_service_number_access").startsWith("sag_is_service_number_access{service=\"pkg:svc\"" + HOST + " 5 "));
		} finally {
			registerServerStats();
		}
	}

	@Test
	void cloudModeAddsIntegrationMetricsWithTheHostAsEnvFallback() {
		System.setProperty("watt.server.iLive", "true");
		List<String> lines = lines();
		String env = "env=\"" + PrometheusStatsProvider.getHostForLabel() + "\",stage=\"dev\"";
		// indexOf 0 checks that the git metric's first and only label is host.
		assertEquals(0, line(lines, "sag_wmic_git_connection_count").indexOf("sag_wmic_git_connection_count{host="));
		assertTrue(line(lines, "sag_wmic_integrations_total").startsWith("sag_wmic_integrations_total{" + env + HOST + " 9 "));
		assertTrue(line(lines, "sag_wmic_integrations_error_total").startsWith("sag_wmic_integrations_error_total{" + env + ",type=\"error\"" + HOST + " 0 "));
	}

	@Test
	void userMetricsInFlightOrUnnamedAreSkipped() {
		// These three are dropped for different reasons: execStat "U", no "key", and no
		// metricName. The last would otherwise print a name starting "null".
		metric(1, "key", "v", "v", "1", "metricName", "in_flight", "execStat", "U");
		metric(1, "v", "1", "metricName", "no_key");
		metric(1, "key", "v", "v", "1");
		List<String> lines = lines();
		assertFalse(lines.stream().anyMatch(line -> line.startsWith("in_flight") || line.startsWith("no_key") || line.startsWith("null")));
	}
}
