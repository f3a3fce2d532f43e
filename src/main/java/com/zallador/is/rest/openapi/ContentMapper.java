package com.zallador.is.rest.openapi;

import com.zallador.is.rest.openapi.exception.InvalidDataFormatException;
import com.zallador.is.util.DateUtil;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.net.EncodeURL;
import com.wm.net.HttpInputStream;
import com.wm.util.Base64;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/*
 * The purpose of the ContentMapper and its subclasses is to isolate the conversion of Flow document structures between various
 * formats, such as XML and JSON.
 */
public abstract class ContentMapper {

	/**
	 * Cache of mappers. The key is the media type joined directly to the source, e.g.
	 * "application/json" + "provider" gives "application/jsonprovider".
	 */
	private static Map<String, ContentMapper> mapper = new ConcurrentHashMap<>();

	private static final String MEDIA_TYPE_JSON = "application/json";
	private static final String MEDIA_TYPE_XML = "application/xml";
	private static final String MEDIA_TYPE_PLAIN = "text/plain";
	private static final String MEDIA_TYPE_TEXT_XML = "text/xml";

	public static final String MAPPING_SOURCE_CONSUMER = "consumer";
	public static final String MAPPING_SOURCE_PROVIDER = "provider";

	private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

	protected static final String ROOT_ARRAY_KEY = "$rootArray";

	public static final String CONTENT_STREAM_KEY = "contentStream";

	/**
	 * @param mediaType
	 * @return ContentMapper
	 */
	public static ContentMapper getContentMapper(String mediaType) {

		// Without an explicit source, the provider-side mapper is used.
		return getContentMapper(mediaType, MAPPING_SOURCE_PROVIDER);
	}

	public static ContentMapper getContentMapper(String mediaType, String source) {

		// A null media type builds the key "nullprovider" or "nullconsumer", and then the switch
		// on null throws NullPointerException.
		ContentMapper cMapper = mapper.get(mediaType + source);

		if (cMapper == null) {
			// Both XML media types get an XML mapper, while text/plain and every unrecognised type
			// fall back to JSON. Each distinct media type is cached under its own key, so an
			// unknown type adds another cache entry.
			switch (mediaType) {
			case MEDIA_TYPE_JSON:
				cMapper = addMapper(mediaType + source, new JSONContentMapper(source));
				break;
			case MEDIA_TYPE_XML:
				cMapper = addMapper(mediaType + source, new XMLContentMapper(source));
				break;
			case MEDIA_TYPE_TEXT_XML:
				cMapper = addMapper(mediaType + source, new XMLContentMapper(source));
				break;
			case MEDIA_TYPE_PLAIN:
				cMapper = addMapper(mediaType + source, new JSONContentMapper(source));
				break;
			default:
				cMapper = addMapper(mediaType + source, new JSONContentMapper(source));
				break;
			}
		}

		return cMapper;
	}

	/**
	 * @param values
	 * @param recordSchema
	 * @param containerField
	 * @return Map of all fields with mapped fields 
	 * @throws ServiceException
	 */
	public abstract IData mapContentToField(Values values, Schema recordSchema, NSField containerField)
			throws ServiceException;

	/**
	 * @param content
	 * @param recordSchema
	 * @param containerField
	 * @return Map of all fields with mapped fields 
	 * @throws ServiceException
	 */
	public abstract IData mapStringContentToField(String content, Schema recordSchema, NSField containerField)
			throws ServiceException;

	/**
	 * @param content
	 * @param recordSchema
	 * @param containerField
	 * @return Map of all fields with mapped fields 
	 * @throws ServiceException
	 */
	public abstract IData mapStringContentToField(byte[] content, Schema recordSchema, NSField containerField)
			throws ServiceException;

	/**
	 * @param recordSchema
	 * @param containerField
	 * @param params
	 * @return
	 */
	public abstract IData mapFieldToContent(Schema recordSchema, NSField containerField, Optional<Values> params);

	/**
	 * @param recordSchema
	 * @param containerField
	 * @param params
	 * @return
	 * @throws ServiceException 
	 */
	public abstract String mapFieldToStringContent(Schema recordSchema, NSField containerField,
			Values params) throws ServiceException;

	/**
	 * @param content
	 * @param isRequestContent
	 * @return
	 */
	public abstract Optional<IData> mapStringToIData(Optional<String> content, boolean isRequestContent);

	/**
	 * @param key
	 * @param contentMapper
	 * @return
	 */
	public static ContentMapper addMapper(String key, ContentMapper contentMapper) {

		// Replaces any mapper already stored under the key. The key is the combined
		// media-type-plus-source string, not the bare media type.
		mapper.put(key, contentMapper);
		return contentMapper;
	}

	/** - Depends of the Field type, converts the object to the appropriate object type
	 * @param fld
	 * @param object
	 * @return
	 */
	public static Object formatData(NSField fld, Object object) {

		// Most conversions parse the value's toString(). Any failure, including a null value for a
		// typed field, is rethrown as InvalidDataFormatException naming the value and the field,
		// without the cause. For a type without a case, the value is returned unchanged.
		try {
			switch (ParameterType.getParameterType(fld)) {
			case DATE:
				object = DateUtil.stringToDate(object.toString());
				break;
			case DATE_TIME:
				object = DateUtil.stringToDatetime(object.toString());
				break;
			case DOUBLE:
				object = Double.valueOf(object.toString());
				break;
			case FLOAT:
				object = Float.valueOf(object.toString());
				break;
			case INTEGER:
				object = Integer.valueOf(object.toString());
				break;
			case LONG:
				object = Long.valueOf(object.toString());
				break;
			case BYTE: {
				// A Values carrying a contentStream entry has that entry removed before it is
				// read. A second call on the same Values therefore falls through to decoding its
				// toString().
				Optional<Values> values = Optional.ofNullable(object).filter(Values.class::isInstance).map(Values.class::cast);
				Optional<HttpInputStream> contentStream = values.map(val -> val.get(CONTENT_STREAM_KEY)).map(HttpInputStream.class::cast);
				values.ifPresent(val -> val.remove(CONTENT_STREAM_KEY));
				
				if (contentStream.isPresent()) {
					// The stream is read as UTF-8 lines joined with "\n" and then Base64-decoded.
					// Reading it to the end consumes the stream, but it is not closed here.
					object = Base64.decode(streamToString(contentStream.get()).getBytes());
				} else {
				// A byte[] is kept as is; any other value is treated as Base64 text.
				object = object instanceof byte[] ? object : Base64.decode(object.toString().getBytes());
				}
				break;
			}
			case DECIMAL:
				object = new BigDecimal(object.toString());
				break;
			case BOOLEAN:
				object = Boolean.valueOf(object.toString());
				break;
			case BIGINT:
				object = new BigInteger(object.toString());
				break;
			case BINARY: {
				Optional<Values> values = Optional.ofNullable(object).filter(Values.class::isInstance).map(Values.class::cast);
				Optional<HttpInputStream> contentStream = values.map(val -> val.get(CONTENT_STREAM_KEY)).map(HttpInputStream.class::cast);
				values.ifPresent(val -> val.remove(CONTENT_STREAM_KEY));
				
				if (contentStream.isPresent()) {
					// Binary content is copied raw with no decoding, and streamToByteArray closes
					// the stream.
					object = streamToByteArray(contentStream.get());
				} else {
					// A non-byte[] value is turned into bytes with the platform default charset.
					object = (object instanceof byte[]) ? object : object.toString().getBytes();
				}
				break;
			}
			case STRING:
				object = object.toString();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			throw new InvalidDataFormatException(
					BundleUtil.getString(bundle, "166.121", new Object[] { object, fld.getName() }));
		}

		return object;
	}

	/**
	 * @param field
	 * @param object
	 * @return array of objects
	 */
	public static Object[] formatDataArr(NSField field, Object[] object) {

		// Null elements are dropped, so the result can be shorter than the input; e.g. INTEGER
		// ["1", null, "3"] becomes Integer[]{1, 3}. DATE and DATE_TIME call DateUtil directly,
		// bypassing formatData's exception wrapping. BYTE and BINARY produce a plain Object[] of
		// byte[] elements.
		switch (ParameterType.getParameterType(field)) {
		case DATE:
			object = Arrays.stream(object).filter(Objects::nonNull).map(s -> DateUtil.stringToDate(s.toString())).toArray(Date[]::new);
			break;
		case DATE_TIME:
			object = Arrays.stream(object).filter(Objects::nonNull).map(s -> DateUtil.stringToDatetime(s.toString()))
					.toArray(Date[]::new);
			break;
		case DOUBLE:
			object = Arrays.stream(object).filter(Objects::nonNull).map(s -> formatData(field, s)).toArray(Double[]::new);
			break;
		case FLOAT:
			object = Arrays.stream(object).filter(Objects::nonNull).map(s -> formatData(field, s)).toArray(Float[]::new);
			break;
		case INTEGER:
			object = Arrays.stream(object).filter(Objects::nonNull).map(s -> formatData(field, s)).toArray(Integer[]::new);
			break;
		case LONG:
			object = Arrays.stream(object).filter(Objects::nonNull).map(s -> formatData(field, s)).toArray(Long[]::new);
			break;
		case BYTE:
			object = Arrays.stream(object).filter(Objects::nonNull).map(s -> formatData(field, s)).toArray();
			break;
		case DECIMAL:
			object = Arrays.stream(object).filter(Objects::nonNull).map(s -> formatData(field, s)).toArray(BigDecimal[]::new);
			break;
		case BOOLEAN:
			object = Arrays.stream(object).filter(Objects::nonNull).map(s -> formatData(field, s)).toArray(Boolean[]::new);
			break;
		case BIGINT:
			object = Arrays.stream(object).filter(Objects::nonNull).map(s -> formatData(field, s)).toArray(BigInteger[]::new);
			break;
		case BINARY:
			object = Arrays.stream(object).filter(Objects::nonNull).map(s -> formatData(field, s)).toArray();
			break;
		case STRING:
			object = Arrays.stream(object).filter(Objects::nonNull).map(s -> formatData(field, s)).toArray(String[]::new);
			break;
		default:
			break;
		}
		return object;
	}

	/** - Depends of the Field type, converts the object to corresponding object string type
	 * 
	 * @param fld
	 * @param object
	 * @return
	 */
	protected static Object formatContent(NSField fld, Object object) {
		
		// This is the reverse of formatData for outgoing content. DATE and DATE_TIME expect a Date
		// and BYTE expects a byte[], which becomes Base64 text. All other types go through
		// formatData, where BINARY keeps a byte[] unchanged.
		try {
			switch (ParameterType.getParameterType(fld)) {
			case DATE:
				object = DateUtil.dateToString((Date) object);
				break;
			case DATE_TIME:
				object = DateUtil.datetimeToString((Date) object);
				break;
			case BYTE:
				object = new String(Base64.encode((byte[]) object));
				break;
			default:
				object = formatData(fld, object);
				break;
			}
		} catch (Exception e) {
			throw new InvalidDataFormatException(
					BundleUtil.getString(bundle, "166.121", new Object[] { object, fld.getName() }));
		}
	
		return object;
	}

	/** 
	 * - Convert array of objects into its corresponding object or string array type.
	 *   These converted arrays are send in the response
	 * @param field
	 * @param object
	 * @return
	 */
	protected static Object[] formatContentArr(NSField field, Object[] object) {

		// Date arrays are mapped element by element without dropping nulls, whereas the other
		// types go through formatDataArr, which removes them.
		switch (ParameterType.getParameterType(field)) {
		case DATE:
			object = Arrays.stream(object).map(s -> DateUtil.dateToString((Date) s)).toArray(String[]::new);
			break;
		case DATE_TIME:
			object = Arrays.stream(object).map(s -> DateUtil.datetimeToString((Date) s)).toArray(String[]::new);
			break;
		default:
			object = formatDataArr(field, object);
			break;
		}
		return object;
	}

	/** - Populate the default values if the object is null and default value is provided for the parameter
	 * 
	 * @param object
	 * @param fld
	 * @return
	 */
	public static Optional<Object> getDefaultValueIfEmpty(Optional<Object> object, NSField fld) {

		return getDefaultValueIfEmpty(object, fld, null);
	}

	/**
	 * - Populate the default values if the object are not present and default value is provided for the parameter
	 * @param object
	 * @param fld
	 * @return
	 */
	public static Optional<Object> getDefaultValueIfEmpty(Optional<Object> object, NSField fld, String source) {

		// Defaults are applied only on the provider side; consumer-side values are returned
		// untouched.
		if(source != null && source.equals(MAPPING_SOURCE_CONSUMER)) {
			return object;
		}

		// A present but zero-length array counts as empty. It is replaced with a one-element array
		// built from the resolved field's default.
		Optional<Object[]> emptyArray = object
				.filter(Object[].class::isInstance).map(Object[].class::cast).filter(obj -> obj.length == 0);
		NSField actualField = getRefRecord(Optional.ofNullable(fld));
		if (emptyArray.isPresent() && actualField != null) {
			OpenAPIProperties properties = (OpenAPIProperties) actualField.getJsonSchemaProperties();
			Object defaultValue = properties.getDefaultValue();
			if (defaultValue != null) {
				return getDefaultValuesForEmptyArray(actualField, defaultValue);
			}
		}

		// Types 2 and 4 are document and document-reference fields (getRefRecord casts type 4 to
		// NSRecordRef). Their scalar defaults are JSON strings parsed into IData. A parse failure
		// leaves the Optional empty, so no default is applied.
		if (!object.isPresent()) {
			if (fld.getDimensions() == 0 && actualField != null) {
				OpenAPIProperties properties = (OpenAPIProperties) actualField.getJsonSchemaProperties();
				object = Optional.ofNullable(properties.getDefaultValue());
				if (object.isPresent() && (actualField.getType() == 2 || actualField.getType() == 4)) {
					IData defaultValues = parseJSONStringToIData(object.get().toString());
					object = Optional.ofNullable(defaultValues);
				}
			}
			// Array defaults come from the field's own properties rather than from the resolved
			// reference, and are parsed as JSON.
			if (fld.getDimensions() == 1) {
				OpenAPIProperties properties = (OpenAPIProperties) fld.getJsonSchemaProperties();
				Object defaultValue = properties.getDefaultValueArray();
				if (defaultValue != null) {
					object = Optional.ofNullable(parseJSONStringToIData(defaultValue.toString()));
				}
			}
		}

		return object;
	}

	/**
	 * A document default is wrapped as a one-element Values[] under ROOT_ARRAY_KEY. Any other
	 * default becomes a one-element Object[], e.g. "5" becomes {"5"}.
	 */
	private static Optional<Object> getDefaultValuesForEmptyArray(NSField fld, Object defaultValue) {

		if (fld.getType() == 2 || fld.getType() == 4) {
			Values rootArrayData = new Values();
			Values[] rootArray = new Values[1];
			rootArray[0] = Values.use(parseJSONStringToIData(defaultValue.toString()));
			rootArrayData.put(ROOT_ARRAY_KEY, rootArray);
			return Optional.ofNullable(rootArrayData);
		}
		Object[] defaultArray = new Object[1];
		defaultArray[0] = defaultValue;
		return Optional.ofNullable(defaultArray);
	}

	/**
	 * Helper to convert String to IData from default value of IData type
	 * 
	 * @param jsonString
	 * @return IData object of json String
	 */
	private static IData parseJSONStringToIData(String jsonString) {

		// Bad JSON is logged and null is returned; callers wrap the result in Optional.ofNullable,
		// so invalid JSON simply means no value.
		IDataJSONCoder coder = new IDataJSONCoder();
		try {
			return coder.decodeFromBytes(jsonString.getBytes());
		} catch (IOException e) {
			Server.logError(e);
		}
		return null;
	}

	/**
	 * Converts Stream to byteArray
	 * @param stream
	 * @return byte[]
	 * @throws IOException
	 */
	public static byte[] streamToByteArray(InputStream stream) throws IOException {

		// Copies the stream in 1024-byte chunks and closes it afterwards, so the caller cannot
		// read from it again.
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		int bytesRead = 0;
		// read bytes from stream, and store them in buffer
		while ((bytesRead = stream.read(buffer)) != -1) {
			// Writes bytes from byte array (buffer) into output stream.
			os.write(buffer, 0, bytesRead);
		}
		stream.close();
		os.flush();
		os.close();
		return os.toByteArray();
	}

	/**
	 * Converts InputStream to String
	 * @param stream
	 * @return String
	 */
	public static String streamToString(InputStream stream) {
		
		// Line endings are normalised to "\n" and a trailing line break is dropped, e.g.
		// "a\r\nb\n" becomes "a\nb". The stream is not closed.
		return new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).lines()
		        .collect(Collectors.joining("\n"));
	}

	/** - Get the actual field details (with field type) for the given field.
	 *    If the given field is document reference then it returns the referred document details.
	 * @param fld
	 * @return
	 */
	protected static NSField getRefRecord(Optional<NSField> fld) {

		// Only type 4 references are resolved, through the current namespace. If the target is not
		// found, the mapping yields empty and the original field is returned; a null field gives
		// null.
		Optional<NSField> actualRecord = fld.filter(f -> f.getType() == 4).map(f -> (NSField)Namespace.current().getNode(((NSRecordRef)f).getTargetName()));
		return actualRecord.orElse(fld.orElse(null));
	}

	/**
	 * URL-decodes the given parameter value.
	 * 
	 * @param param
	 * @return
	 */
	protected String decodeParameters(Object param) {

		// Percent-decoding only ever shortens a string, e.g. "a%20b" (5 characters) becomes "a b"
		// (3). Equal lengths therefore mean nothing was decoded.
		String result = EncodeURL.decode(param.toString());

		// if the decoded value has the same length as the param, there were no encoded chars, so just return
		// the original value.
		if (result.length() == param.toString().length()) {
			return param.toString();
		}
		return result;
	}
	
	/**
	 * Helper to identify the recursive call of records. This helper gets the record node 
	 * and loop through each child of the node until the leaf node regardless of type. If the leaf node is again document
	 * then we check whether the field is already present in the input queue i.e. the field is already processed in the
	 * recursive call or not. 
	 * @param recordField
	 * @param queue
	 * @return true if recordField field has recursive reference, false otherwise
	 */
	public boolean isRecursiveRecord(NSRecord recordField, Queue<String> queue) {

		// The queue holds the full names of the records on the path to this one. Each document field
		// is walked with its own copy, so sibling fields of the same document type are not taken for
		// recursion.
		Optional<NSField> actualField = Optional.ofNullable(getRefRecord(Optional.ofNullable(recordField)));
		actualField.ifPresent(resolved -> queue.add(resolved.getNSName().getFullName()));
		for (NSField field : recordField.getFields()) {
			// Only document fields can introduce recursion, so skip all other types
			if ((field.getType() != 2 && field.getType() != 4)) {
				continue;
			}
			// If there is a document, get the referenced document details and check whether document is already present
			// in the input list
			NSField refField = getRefRecord(Optional.ofNullable(field));
			if (refField != null && queue.contains(refField.getNSName().toString())) {
				return true;
			} else if (isRecursiveRecord((NSRecord)field, new ArrayDeque<>(queue))) {
				return true;
			}
		}
		// If there is no reference to the input field then return false
		return false;
	}
	
	/** - Helper to convert the nested fields into flat list of fields
	 * @param field
	 * @param fieldList
	 */
	protected void getFlatListForFields(NSField field, Set<NSField> fieldList) {

		// Fields of nested documents are added before the document field itself. The starting
		// field is never added, and a non-document start leaves the set unchanged.
		if(field != null && (field.getType() == 2 || field.getType() == 4)) {
			NSField[] fields = ((NSRecord) field).getFields();
			for (NSField fld : fields) {
				if ((fld.getType() == 2 || fld.getType() == 4)) {
					if (!fieldList.contains(fld)) {
						getFlatListForFields(fld, fieldList);
					}
					fieldList.add(fld);
				} else {
					fieldList.add(fld);
				}
			}
		}
	}
}
