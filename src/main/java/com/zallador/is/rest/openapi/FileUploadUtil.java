/*
 * Decides whether an OpenAPI schema describes an uploaded file, and moves that file between
 * request data and nested records. A schema counts as a file when it is BINARY or BYTE, when it is
 * a document with exactly one property that is itself a file, or when it refers to a record whose
 * chain of sole fields ends in a BINARY or BYTE field. mapContentStreamToField and getFileContent
 * follow that chain through field 0, the first wrapping content under each record name and the
 * second unwrapping it back to the byte[].
 */
package com.zallador.is.rest.openapi;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.util.Values;

import java.util.Map;
import java.util.Optional;

public class FileUploadUtil {

	private FileUploadUtil() {
	}

	/**
	 * An empty schema falls through to the last branch and yields false, because every step of the
	 * reference lookup stays empty.
	 */
	public static boolean isFileUpload(Optional<Schema> schema) {

		boolean isFileUpload = false;
		if (schema.isPresent() && (schema.get().getType() == ParameterType.BINARY
				|| schema.get().getType() == ParameterType.BYTE)) {
			return true;
		} else if (schema.isPresent() && schema.get().getType() == ParameterType.DOCUMENT) {
			return isFileProperty(schema.map(Schema::getProperties));
		} else {
			// If the schema is neither a file type nor an inline document, its document reference
			// is resolved in the current namespace; a name that is missing or not an NSRecord
			// gives false.
			Optional<NSNode> refNode = schema.map(Schema::getDocumentRefNSName).map(refName -> Namespace.current().getNode(refName));
			Optional<NSRecord> refRecord = refNode.filter(NSRecord.class::isInstance).map(NSRecord.class::cast);
			isFileUpload = isFileField(refRecord);
		}
		return isFileUpload;
	}

	private static boolean isFileProperty(Optional<Map<String, Schema>> schemaProperties) {

		// Only a single-property document qualifies: {file: binary} passes its one schema on,
		// while {file, name} becomes empty and so gives false.
		Optional<Schema> propSchema = schemaProperties.filter(prop -> prop.size() == 1).map(prop -> prop.get(prop.keySet().toArray()[0]));
		return isFileUpload(propSchema);
	}

	private static boolean isFileField(Optional<NSRecord> refRecord) {

		Optional<NSField> fileField = refRecord.filter(rec -> rec.getFieldCount() == 1).map(rec -> rec.getField(0));

		// Types 2 and 4 are the document codes (ContentMapper treats 4 as a record reference), so
		// a sole document field is descended into.
		Optional<NSRecord> fileRecord = fileField.filter(field -> field.getType() == 2 || field.getType() == 4).map(NSRecord.class::cast);
		if (fileRecord.isPresent()) {
			return isFileField(fileRecord);
		}

		Optional<OpenAPIProperties> jsonProperties = fileField.map(NSField::getJsonSchemaProperties).filter(OpenAPIProperties.class::isInstance)
				.map(OpenAPIProperties.class::cast);
		Optional<ParameterType> fileType = jsonProperties.map(prop -> ParameterType.getParameterType(prop.getType(), prop.getFormat()))
				.filter(type -> type == ParameterType.BINARY || type == ParameterType.BYTE);
		if (fileType.isPresent()) {
			return true;
		}
		return false;
	}

	public static IData mapContentStreamToField(Optional<NSField> rootField, IData content) {

		Optional<NSRecord> refRecord = rootField.filter(fld -> fld.getType() == 2 || fld.getType() == 4)
				.map(NSRecord.class::cast);
		IData value = IDataFactory.create();
		if (refRecord.isPresent()) {
			Optional<NSField> childField = refRecord.map(field -> field.getField(0));
			rootField.ifPresent(fld -> IDataUtil.put(value.getCursor(), rootField.get().getName(), mapContentStreamToField(childField, content)));
		} else {
			if (rootField.isPresent()) {
				// At the leaf, formatData converts the content for the field's type, and for
				// BINARY or BYTE it reads the stream held under contentStream. For example, record
				// body with sole field file gives {body: {file: bytes}}.
				IDataUtil.put(value.getCursor(), rootField.get().getName(), ContentMapper.formatData(rootField.get(), Values.use(content)));
			}
		}
		return value;
	}

	public static Optional<byte[]> getFileContent(Optional<NSField> rootField, Optional<IData> content) {
		
		Optional<NSRecord> refRecord = rootField.filter(fld -> fld.getType() == 2 || fld.getType() == 4)
				.map(NSRecord.class::cast);
		if (refRecord.isPresent()) {
			Optional<NSField> childField = refRecord.map(field -> field.getField(0));
			Optional<IData> childContent = content.map(cont -> IDataUtil.getIData(cont.getCursor(), refRecord.get().getName()));
			return getFileContent(childField, childContent);
		}
		if (rootField.isPresent()) {
			// The leaf value is cast to byte[]; missing content or a missing name yields empty.
			return content.map(cont -> IDataUtil.get(cont.getCursor(), rootField.get().getName())).map(byte[].class::cast);
		}
		return Optional.empty();
	}
}
