package com.wm.stats.prometheus;

/**
 * Stand-in for the server's Prometheus sample: name, value, timestamp, help and labels in the order
 * added, rendered as its exposition lines.
 */
public class PrometheusStats {

	private final String name;
	private final String value;
	private final String timestamp;
	private final String help;
	private final StringBuilder labels = new StringBuilder();

	public PrometheusStats(String name, String value, String timestamp, String help) {
		this.name = name;
		this.value = value;
		this.timestamp = timestamp;
		this.help = help;
	}

	public void addLabels(String label, String labelValue) {
		labels.append(labels.length() == 0 ? "" : ",").append(label).append("=\"")
				.append(String.valueOf(labelValue).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
	}

	public String toString() {
		String sample = name + (labels.length() == 0 ? "" : "{" + labels + "}") + " " + value + " " + timestamp;
		return help == null ? sample : "# HELP " + name + " " + help + "\n" + sample;
	}
}
