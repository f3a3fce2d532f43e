package com.zallador.is.rest.openapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.is.rest.openapi.exception.InvalidDataFormatException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

/**
 * Maps JSON content to and from the fields of a document. The walk over the fields serves the XML
 * mapper too, which only parses and writes another format.
 */
public class JSONContentMapper extends ContentMapper {

	protected static final ObjectMapper JSON = new ObjectMapper();

	protected final String source;

	public JSONContentMapper(String source) {
		this.source = source;
	}

	/**
	 * @param content the body
	 * @return the parsed body; empty for an empty body
	 */
	protected IData parse(byte[] content) throws IOException {
		return new IDataJSONCoder().decodeFromBytes(content);
	}

	/**
	 * @param content the mapped fields; a root array is written as the whole body
	 * @param containerField
	 */
	protected String write(IData content, NSField containerField) throws IOException {
		Values values = Values.use(content);
		return JSON.writeValueAsString(values.containsKey(ROOT_ARRAY_KEY) ? values.get(ROOT_ARRAY_KEY) : values);
	}

	public Optional<IData> mapStringToIData(Optional<String> content, boolean isRequestContent) {
		if (!content.filter(body -> !body.isEmpty()).isPresent()) {
			return Optional.empty();
		}
		try {
			return Optional.of(parse(content.get().getBytes(StandardCharsets.UTF_8)));
		} catch (IOException e) {
			throw new InvalidDataFormatException(e.getMessage());
		}
	}

	public IData mapStringContentToField(String content, Schema recordSchema, NSField containerField)
			throws ServiceException {
		return mapStringContentToField(content.getBytes(StandardCharsets.UTF_8), recordSchema, containerField);
	}

	public IData mapStringContentToField(byte[] content, Schema recordSchema, NSField containerField)
			throws ServiceException {
		try {
			return mapContentToField(content.length == 0 ? new Values() : Values.use(parse(content)), recordSchema, containerField);
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * A file schema takes its value, with the contentStream, into the container's file field;
	 * otherwise each field of the container is converted, documents recursively, with defaults.
	 */
	public IData mapContentToField(Values values, Schema recordSchema, NSField containerField) throws ServiceException {
		if (FileUploadUtil.isFileUpload(Optional.ofNullable(recordSchema))) {
			return FileUploadUtil.mapContentStreamToField(Optional.of(((NSRecord) containerField).getField(0)), values);
		}
		return mapFields(containerField, values, true);
	}

	public IData mapFieldToContent(Schema recordSchema, NSField containerField, Optional<Values> params) {
		if (FileUploadUtil.isFileUpload(Optional.ofNullable(recordSchema))) {
			Values content = new Values();
			FileUploadUtil.getFileContent(Optional.of(((NSRecord) containerField).getField(0)), params.map(IData.class::cast))
					.ifPresent(file -> content.put(CONTENT_STREAM_KEY, file));
			return content;
		}
		return mapFields(containerField, params.orElseGet(Values::new), false);
	}

	public String mapFieldToStringContent(Schema recordSchema, NSField containerField, Values params)
			throws ServiceException {
		try {
			return write(mapFieldToContent(recordSchema, containerField, Optional.ofNullable(params)), containerField);
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Converts the values of the container's fields, to the fields' types when toField is true,
	 * else to content. A root array is converted element by element.
	 */
	private Values mapFields(NSField containerField, Values values, boolean toField) {
		Values mapped = new Values();
		if (values.containsKey(ROOT_ARRAY_KEY)) {
			mapped.put(ROOT_ARRAY_KEY, mapDocuments(containerField, values.get(ROOT_ARRAY_KEY), toField));
			return mapped;
		}
		for (NSField field : ((NSRecord) getRefRecord(Optional.of(containerField))).getFields()) {
			Optional<Object> value = Optional.ofNullable(values.get(field.getName()));
			if (toField) {
				value = getDefaultValueIfEmpty(value, field, source);
			}
			value.ifPresent(present -> mapped.put(field.getName(), mapValue(field, present, toField)));
		}
		return mapped;
	}

	private Object mapValue(NSField field, Object value, boolean toField) {
		if (field.getDimensions() > 0) {
			// array defaults and XML's single elements come as a root array and a lone value
			if (value instanceof Values && ((Values) value).containsKey(ROOT_ARRAY_KEY)) {
				value = ((Values) value).get(ROOT_ARRAY_KEY);
			}
			Object[] array = value instanceof Object[] ? (Object[]) value : new Object[] { value };
			if (field.getType() == 2 || field.getType() == 4) {
				return mapDocuments(field, array, toField);
			}
			return toField ? formatDataArr(field, array) : formatContentArr(field, array);
		}
		if (field.getType() == 2 || field.getType() == 4) {
			return mapFields(field, Values.use((IData) value), toField);
		}
		return toField ? formatData(field, value) : formatContent(field, value);
	}

	private Values[] mapDocuments(NSField field, Object documents, boolean toField) {
		return Arrays.stream((Object[]) documents).map(document -> mapFields(field, Values.use((IData) document), toField))
				.toArray(Values[]::new);
	}
}
