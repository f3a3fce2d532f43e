package example;

import com.zallador.is.monitor.api.API;
import com.zallador.is.resources.OIDCResourceBundle;
import com.zallador.is.rest.openapi.ContentMapper;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.stats.prometheus.PrometheusStatsProviderImpl;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.stats.prometheus.PrometheusStats;
import com.wm.util.Values;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * Plays the part of the server that hosts these components: an embedded broker and a JMS trigger,
 * the stats services and one user metric, a REST body mapped both ways, and one OIDC message.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("example");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		// The vm transport reaches the broker named "example" in this JVM; create=false keeps it
		// from starting a new embedded broker, so the broker must be started first.
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://example?create=false");

		System.out.println("== JMS trigger");
		// The count of three must match the messages sent below, or await returns early or never.
		CountDownLatch processed = new CountDownLatch(3);
		Service.register("example:printMessage", in -> {
			try {
				// A message that is not text throws here before the countdown, so main would wait
				// forever.
				System.out.println("service got: " + ((TextMessage) in.get("JMSMessage")).getText());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			processed.countDown();
			return in;
		});
		Connection connection = factory.createConnection();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer producer = session.createProducer(session.createQueue("orders"));
		for (String body : new String[] { "first", "second", "third" })
			producer.send(session.createTextMessage(body));
		connection.close();
		ConnectionAlias alias = new ConnectionAlias("exampleAlias", factory, false, false);
		JMSTrigger trigger = new JMSTrigger("example:ordersTrigger", alias, "example:printMessage", "orders");
		trigger.start();
		processed.await();
		// The trigger is stopped before its alias and the broker it reads from are closed.
		trigger.stop();
		alias.close();
		broker.stop();

		System.out.println("== Prometheus metrics");
		Runtime runtime = Runtime.getRuntime();
		// Uptime is milliseconds over 1000 and memory is bytes over 1024, so 300 MB total with 100
		// MB free gives usedMem 204800.
		Service.register("wm.server.query:getStats", in -> values("uptimeInSeconds", ManagementFactory.getRuntimeMXBean().getUptime() / 1000,
				"maxMem", runtime.maxMemory() / 1024, "totalMem", runtime.totalMemory() / 1024, "freeMem", runtime.freeMemory() / 1024,
				"usedMem", (runtime.totalMemory() - runtime.freeMemory()) / 1024, "sysT", Thread.activeCount()));
		// One service record, whose count of 3 matches the three messages handled above.
		Service.register("wm.server.query:getServiceStats", in -> values("SvcStats", new Values[] { values("name", "example:printMessage", "sAccessTotal", 3) }));
		Service.register("wm.server.query:getCircuitBreakerStats", in -> values());
		// Map.of rejects null values and duplicate keys; the timestamp is in milliseconds.
		API.get().addPrometheusMetric(Map.of("key", "orders", "orders", "3", "metricName", "example_orders", "desc", "Orders taken."), System.currentTimeMillis());
		for (PrometheusStats stat : new PrometheusStatsProviderImpl().getPrometheusStats())
			System.out.println(stat);

		System.out.println("== REST content");
		// Through ParameterType, id (integer, int64) is LONG, placed (string, date) is DATE, items
		// (string, no format) falls back to STRING, and the record, of field type 2, is DOCUMENT.
		NSRecord order = new NSRecord("order", 2, 0, properties("object", null), new NSField("id", 1, 0, properties("integer", "int64")),
				new NSField("placed", 1, 0, properties("string", "date")), new NSField("items", 1, 1, properties("string", null)));
		ContentMapper json = ContentMapper.getContentMapper("application/json");
		IData fromJson = json.mapStringContentToField("{\"id\":\"7\",\"placed\":\"2026-12-17\",\"items\":[\"tea\",\"cups\"]}", null, order);
		System.out.println("JSON to document: " + describe(fromJson));
		System.out.println("document to JSON: " + json.mapFieldToStringContent(null, order, Values.use(fromJson)));
		ContentMapper xml = ContentMapper.getContentMapper("application/xml");
		IData fromXml = xml.mapStringContentToField("<order><id>8</id><placed>2026-12-18</placed><items>pot</items></order>", null, order);
		System.out.println("XML to document: " + describe(fromXml));
		System.out.println("document to XML: " + xml.mapFieldToStringContent(null, order, Values.use(fromXml)));

		System.out.println("== OIDC message");
		System.out.println(BundleUtil.getString(BundleUtil.getBundle(OIDCResourceBundle.class.getName()), "19.7003", new Object[] { "my provider" }));
	}

	/**
	 * Prints key=value (type) for each entry in map order; arrays print their elements, and a null
	 * value would throw at getClass.
	 */
	private static String describe(IData document) {
		StringBuilder text = new StringBuilder();
		Values.use(document).forEach((key, value) -> text.append(key).append('=')
				.append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value)
				.append(" (").append(value.getClass().getSimpleName()).append(") "));
		return text.toString();
	}

	private static OpenAPIProperties properties(String type, String format) {
		return new OpenAPIProperties(type, format, null, null);
	}

	/**
	 * Reads arguments as key, value pairs, so values("a", 1, "b", 2) gives {a=1, b=2} in that
	 * order; an odd count throws and no arguments give an empty document.
	 */
	private static Values values(Object... pairs) {
		Values values = new Values();
		for (int i = 0; i < pairs.length; i += 2)
			values.put((String) pairs[i], pairs[i + 1]);
		return values;
	}
}
