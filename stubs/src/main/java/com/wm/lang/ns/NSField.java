package com.wm.lang.ns;

import com.wm.lang.ns.openapi.OpenAPIProperties;

/**
 * Stand-in for the server's field of a document type. Types 2 (document) and 4 (document
 * reference) hold fields; dimensions 1 is an array.
 */
public class NSField extends NSNode {

	private final String name;
	private final int type;
	private final int dimensions;
	private final OpenAPIProperties properties;

	public NSField(String name, int type, int dimensions, OpenAPIProperties properties) {
		super(NSName.create(name));
		this.name = name;
		this.type = type;
		this.dimensions = dimensions;
		this.properties = properties;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getDimensions() {
		return dimensions;
	}

	public Object getJsonSchemaProperties() {
		return properties;
	}
}
