package com.wm.lang.ns.openapi;

/**
 * Stand-in for the server's OpenAPI schema properties of a field: type, format and defaults (an
 * array default is JSON text).
 */
public class OpenAPIProperties {

	private final String type;
	private final String format;
	private final Object defaultValue;
	private final Object defaultValueArray;

	public OpenAPIProperties(String type, String format, Object defaultValue, Object defaultValueArray) {
		this.type = type;
		this.format = format;
		this.defaultValue = defaultValue;
		this.defaultValueArray = defaultValueArray;
	}

	public String getType() {
		return type;
	}

	public String getFormat() {
		return format;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public Object getDefaultValueArray() {
		return defaultValueArray;
	}
}
