package com.wm.lang.ns;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.openapi.OpenAPIProperties;

/**
 * Stand-in for the server's document reference (field type 4): its fields are those of the
 * document type it names, which the namespace resolves.
 */
public class NSRecordRef extends NSRecord {

	private final NSName targetName;

	public NSRecordRef(String name, int dimensions, OpenAPIProperties properties, String targetName) {
		super(name, 4, dimensions, properties);
		this.targetName = NSName.create(targetName);
	}

	public NSName getTargetName() {
		return targetName;
	}

	public NSField[] getFields() {
		return ((NSRecord) Namespace.current().getNode(targetName)).getFields();
	}
}
