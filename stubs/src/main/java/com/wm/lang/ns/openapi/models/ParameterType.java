/*
 * Maps an OpenAPI type and format, or a field, to a constant: an exact pair first, then the type
 * alone, else OBJECT.
 */
package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.openapi.OpenAPIProperties;

/**
 * Stand-in for the server's OpenAPI parameter types: an OpenAPI type and format, or a field,
 * give one of these constants; anything else is OBJECT.
 */
public enum ParameterType {
	STRING, DATE, DATE_TIME, BYTE, BINARY, INTEGER, LONG, BIGINT, FLOAT, DOUBLE, DECIMAL, BOOLEAN, DOCUMENT, OBJECT;

	public static ParameterType getParameterType(String type, String format) {
		String kind = type + ":" + format;
		switch (kind) {
		case "string:date": return DATE;
		case "string:date-time": return DATE_TIME;
		case "string:byte": return BYTE;
		case "string:binary": return BINARY;
		case "integer:int32": return INTEGER;
		case "integer:int64": return LONG;
		case "number:float": return FLOAT;
		case "number:double": return DOUBLE;
		default:
			switch (String.valueOf(type)) {
			case "string": return STRING;
			case "integer": return BIGINT;
			case "number": return DECIMAL;
			case "boolean": return BOOLEAN;
			case "object": return DOCUMENT;
			default: return OBJECT;
			}
		}
	}

	public static ParameterType getParameterType(NSField field) {
		if (field.getType() == 2 || field.getType() == 4) {
			return DOCUMENT;
		}
		OpenAPIProperties properties = (OpenAPIProperties) field.getJsonSchemaProperties();
		return properties == null ? OBJECT : getParameterType(properties.getType(), properties.getFormat());
	}
}
