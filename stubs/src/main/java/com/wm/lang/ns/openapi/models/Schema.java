package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.NSName;

import java.util.Map;

/**
 * Stand-in for the server's OpenAPI schema: its type, the properties of an object, or the
 * document type that a reference names.
 */
public class Schema {

	private final ParameterType type;
	private final Map<String, Schema> properties;
	private final NSName documentRefNSName;

	public Schema(ParameterType type, Map<String, Schema> properties, String documentRef) {
		this.type = type;
		this.properties = properties;
		this.documentRefNSName = documentRef == null ? null : NSName.create(documentRef);
	}

	public ParameterType getType() {
		return type;
	}

	public Map<String, Schema> getProperties() {
		return properties;
	}

	public NSName getDocumentRefNSName() {
		return documentRefNSName;
	}
}
