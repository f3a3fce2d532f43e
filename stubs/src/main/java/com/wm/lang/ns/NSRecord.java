package com.wm.lang.ns;

import com.wm.lang.ns.openapi.OpenAPIProperties;

/**
 * Stand-in for the server's document type (field type 2): a field that holds fields.
 */
public class NSRecord extends NSField {

	private final NSField[] fields;

	public NSRecord(String name, int type, int dimensions, OpenAPIProperties properties, NSField... fields) {
		super(name, type, dimensions, properties);
		this.fields = fields;
	}

	public NSField[] getFields() {
		return fields;
	}

	public int getFieldCount() {
		return getFields().length;
	}

	public NSField getField(int index) {
		return getFields()[index];
	}
}
