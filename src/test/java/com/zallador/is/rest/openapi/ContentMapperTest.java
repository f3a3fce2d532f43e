/*
 * Tests ContentMapper, its JSON and XML mappers, and FileUploadUtil. The document types are built
 * from stub NSField, NSRecord and NSRecordRef objects. The static person type is mapped from
 * bodies into typed Values and back again. Other tests cover scalar conversion both ways, filling
 * in defaults, file uploads and helper methods. Namespace.current() is one shared map, so nodes
 * put by any test stay for the rest.
 */
package com.zallador.is.rest.openapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.is.rest.openapi.exception.InvalidDataFormatException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.net.HttpInputStream;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ContentMapperTest {

	/**
	 * Type 1 with dimensions 0 is a single scalar, for example field("age", "integer", "int32").
	 */
	static NSField field(String name, String type, String format) {
		return new NSField(name, 1, 0, new OpenAPIProperties(type, format, null, null));
	}

	static final OpenAPIProperties object = new OpenAPIProperties("object", null, null, null);
	static final NSRecord address = new NSRecord("docs:address", 2, 0, object, field("city", "string", null));
	/**
	 * Field indices matter below: 0 name, 1 age, 2 born, 3 tags (array), 4 address (reference), 5
	 * phones (document array), 6 country (default "NO").
	 */
	static final NSRecord person = new NSRecord("person", 2, 0, object, field("name", "string", null),
			field("age", "integer", "int32"), field("born", "string", "date"),
			new NSField("tags", 1, 1, new OpenAPIProperties("string", null, null, null)),
			new NSRecordRef("address", 0, object, "docs:address"),
			new NSRecord("phones", 2, 1, object, field("number", "string", null)),
			new NSField("country", 1, 0, new OpenAPIProperties("string", null, "NO", null)));

	static {
		// NSRecordRef looks up its target on every getFields call, so docs:address must be
		// registered before any test reads person.address. Otherwise the lookup yields null and
		// fails.
		Namespace.current().putNode(address);
	}

	static Values values(Object... pairs) {
		Values values = new Values();
		for (int i = 0; i < pairs.length; i += 2)
			values.put((String) pairs[i], pairs[i + 1]);
		return values;
	}

	@Test
	void mediaTypePicksACachedMapper() {
		ContentMapper json = ContentMapper.getContentMapper("application/json");
		assertInstanceOf(JSONContentMapper.class, json);
		// Mappers are cached per media type and source. The one-argument form returns the same
		// instance as the provider source, while the consumer source gets its own. Types other
		// than XML fall back to JSON.
		assertSame(json, ContentMapper.getContentMapper("application/json", ContentMapper.MAPPING_SOURCE_PROVIDER));
		assertNotSame(json, ContentMapper.getContentMapper("application/json", ContentMapper.MAPPING_SOURCE_CONSUMER));
		assertInstanceOf(XMLContentMapper.class, ContentMapper.getContentMapper("text/xml"));
		assertInstanceOf(XMLContentMapper.class, ContentMapper.getContentMapper("application/xml"));
		assertInstanceOf(JSONContentMapper.class, ContentMapper.getContentMapper("text/plain"));
	}

	@Test
	void jsonBodyMapsToTypedDocumentAndBack() throws Exception {
		ContentMapper mapper = ContentMapper.getContentMapper("application/json");
		String body = "{\"name\":\"Ann\",\"age\":\"42\",\"born\":\"2000-01-02\",\"tags\":[\"a\",\"b\"],"
				+ "\"address\":{\"city\":\"Oslo\"},\"phones\":[{\"number\":\"1\"}]}";
		// age "42" becomes the integer 42 and born becomes a Date. The missing country is filled
		// with its default "NO".
		Values mapped = Values.use(mapper.mapStringContentToField(body, null, person));
		assertEquals(42, mapped.get("age"));
		assertInstanceOf(Date.class, mapped.get("born"));
		assertArrayEquals(new String[] { "a", "b" }, (Object[]) mapped.get("tags"));
		assertEquals("Oslo", Values.use((IData) mapped.get("address")).get("city"));
		assertEquals("1", mapped.getValuesArray("phones")[0].get("number"));
		assertEquals("NO", mapped.get("country"));
		// On the way back, age is written as a number and the default country is appended after
		// phones.
		assertEquals(body.replace("\"42\"", "42").replace("}]}", "}],\"country\":\"NO\"}"),
				mapper.mapFieldToStringContent(null, person, mapped));

		// A top-level array is stored as Values[] under "$rootArray".
		Values rootArray = Values.use(mapper.mapStringContentToField("[{\"age\":1},{\"age\":2}]", null, person));
		assertEquals(2, ((Values[]) rootArray.get("$rootArray"))[1].get("age"));
		assertEquals("[{\"age\":1,\"country\":\"NO\"},{\"age\":2,\"country\":\"NO\"}]", mapper.mapFieldToStringContent(null, person, rootArray));
		assertFalse(mapper.mapStringToIData(Optional.of(""), true).isPresent());
	}

	@Test
	void xmlBodyMapsToTypedDocumentAndBack() throws Exception {
		ContentMapper mapper = ContentMapper.getContentMapper("application/xml", ContentMapper.MAPPING_SOURCE_CONSUMER);
		Values mapped = Values.use(mapper.mapStringContentToField("<person><age>42</age><tags>a</tags><tags>b</tags>"
				+ "<address><city>Oslo</city></address><phones><number>1</number></phones></person>", null, person));
		assertEquals(42, mapped.get("age"));
		assertArrayEquals(new String[] { "a", "b" }, (Object[]) mapped.get("tags"));
		assertEquals("Oslo", Values.use((IData) mapped.get("address")).get("city"));
		assertEquals("1", mapped.getValuesArray("phones")[0].get("number"));
		assertFalse(mapped.containsKey("country"));
		String xml = mapper.mapFieldToStringContent(null, person, mapped);
		// Only fields present are written, so the output starts with age because name and born are
		// absent.
		assertTrue(xml.startsWith("<person><age>42</age>"), xml);
		assertTrue(xml.contains("<address><city>Oslo</city></address>"), xml);
	}

	@ParameterizedTest
	@CsvSource({ "string,date", "string,date-time", "number,double", "number,float", "integer,int32", "integer,int64",
			"string,byte", "number,", "integer," })
	void badDataGivesInvalidDataFormat(String type, String format) {
		InvalidDataFormatException e = assertThrows(InvalidDataFormatException.class,
				() -> ContentMapper.formatData(field("f", type, format), "x!"));
		assertEquals("Value x! is not valid for field f.", e.getMessage());
	}

	@Test
	void valuesConvertBothWays() {
		NSField date = field("d", "string", "date");
		NSField dateTime = field("t", "string", "date-time");
		// A number without a format keeps its scale as BigDecimal "1.50". In formatDataArr the
		// null element is dropped, so {"1", null, "3"} gives {1, 3}.
		assertEquals(new BigDecimal("1.50"), ContentMapper.formatData(field("n", "number", null), "1.50"));
		assertEquals(true, ContentMapper.formatData(field("b", "boolean", null), "true"));
		assertArrayEquals(new Integer[] { 1, 3 }, ContentMapper.formatDataArr(field("i", "integer", "int32"), new Object[] { "1", null, "3" }));
		assertArrayEquals("hi".getBytes(), (byte[]) ContentMapper.formatData(field("y", "string", "byte"), "aGk="));
		assertEquals("2000-01-02", ContentMapper.formatContent(date, ContentMapper.formatData(date, "2000-01-02")));
		// The date-time is written in UTC, so 03:04:05+02:00 comes back as 01:04:05Z.
		assertEquals("2000-01-02T01:04:05Z", ContentMapper.formatContent(dateTime, ContentMapper.formatData(dateTime, "2000-01-02T03:04:05+02:00")));
		assertEquals("aGk=", ContentMapper.formatContent(field("y", "string", "byte"), "hi".getBytes()));
		assertArrayEquals(new String[] { "2000-01-02" }, ContentMapper.formatContentArr(date, ContentMapper.formatDataArr(date, new Object[] { "2000-01-02" })));
		// formatContent needs a parsed value, so a date field given a String is rejected.
		InvalidDataFormatException e = assertThrows(InvalidDataFormatException.class, () -> ContentMapper.formatContent(date, "2000-01-02"));
		assertEquals("Value 2000-01-02 is not valid for field d.", e.getMessage());
	}

	@Test
	void defaultsFillEmptyValuesOnTheProviderSide() {
		NSField scalar = new NSField("s", 1, 0, new OpenAPIProperties("string", null, "5", null));
		NSRecord document = new NSRecord("d", 2, 0, new OpenAPIProperties("object", null, "{\"a\":1}", null), field("a", "integer", "int32"));
		NSField array = new NSField("a", 1, 1, new OpenAPIProperties("string", null, null, "[\"x\",\"y\"]"));
		// On the provider side an empty scalar takes its default "5", and the document default
		// {"a":1} becomes a document with a = 1.
		assertEquals("5", ContentMapper.getDefaultValueIfEmpty(Optional.empty(), scalar).get());
		assertEquals(1, Values.use((IData) ContentMapper.getDefaultValueIfEmpty(Optional.empty(), document).get()).get("a"));
		// An empty array takes a one-element array of the default. A document default goes under
		// "$rootArray", and so does the defaultValueArray JSON ["x","y"].
		assertArrayEquals(new Object[] { "5" }, (Object[]) ContentMapper.getDefaultValueIfEmpty(Optional.of(new Object[0]), scalar).get());
		Values documents = (Values) ContentMapper.getDefaultValueIfEmpty(Optional.of(new Object[0]), document).get();
		assertEquals(1, ((Values[]) documents.get("$rootArray"))[0].get("a"));
		assertArrayEquals(new Object[] { "x", "y" }, (Object[]) Values.use((IData) ContentMapper.getDefaultValueIfEmpty(Optional.empty(), array).get()).get("$rootArray"));
		assertFalse(ContentMapper.getDefaultValueIfEmpty(Optional.empty(), scalar, ContentMapper.MAPPING_SOURCE_CONSUMER).isPresent());
	}

	@Test
	void fileUploadMovesTheContentStreamIntoTheFileField() throws Exception {
		Schema binary = new Schema(ParameterType.BINARY, null, null);
		NSRecord upload = new NSRecord("upload", 2, 0, null, field("file", "string", "binary"));
		Namespace.current().putNode(new NSRecord("docs:upload", 2, 0, null, new NSRecord("inner", 2, 0, null, field("file", "string", "byte"))));
		// A schema counts as a file upload with exactly one binary property, or when it names a
		// type whose nested field has byte format. Two binary properties do not count.
		assertTrue(FileUploadUtil.isFileUpload(Optional.of(new Schema(ParameterType.DOCUMENT, Map.of("file", binary), null))));
		assertTrue(FileUploadUtil.isFileUpload(Optional.of(new Schema(null, null, "docs:upload"))));
		assertFalse(FileUploadUtil.isFileUpload(Optional.of(new Schema(ParameterType.DOCUMENT, Map.of("a", binary, "b", binary), null))));

		ContentMapper mapper = ContentMapper.getContentMapper("application/json");
		Values request = values(ContentMapper.CONTENT_STREAM_KEY, new HttpInputStream(new ByteArrayInputStream("hello".getBytes())));
		// The request stream's bytes go into the file field and the stream key is removed from the
		// request. mapFieldToContent puts the bytes back under that key.
		Values mapped = Values.use(mapper.mapContentToField(request, binary, upload));
		assertArrayEquals("hello".getBytes(), (byte[]) mapped.get("file"));
		assertFalse(request.containsKey(ContentMapper.CONTENT_STREAM_KEY));
		assertArrayEquals("hello".getBytes(), (byte[]) Values.use(mapper.mapFieldToContent(binary, upload, Optional.of(mapped))).get(ContentMapper.CONTENT_STREAM_KEY));

		NSRecord byteUpload = new NSRecord("upload", 2, 0, null, field("file", "string", "byte"));
		// With byte format the content is Base64, and the line break inside "aGVs\nbG8=" is
		// accepted, decoding to "hello".
		IData nested = FileUploadUtil.mapContentStreamToField(Optional.of(byteUpload),
				values(ContentMapper.CONTENT_STREAM_KEY, new HttpInputStream(new ByteArrayInputStream("aGVs\nbG8=".getBytes()))));
		assertArrayEquals("hello".getBytes(), FileUploadUtil.getFileContent(Optional.of(byteUpload), Optional.of(nested)).get());
	}

	@Test
	void helpers() throws Exception {
		JSONContentMapper mapper = new JSONContentMapper(ContentMapper.MAPPING_SOURCE_PROVIDER);
		assertArrayEquals("abc".getBytes(), ContentMapper.streamToByteArray(new ByteArrayInputStream("abc".getBytes())));
		// "\r\n" becomes "\n" and the trailing newline is dropped.
		assertEquals("a\nb", ContentMapper.streamToString(new ByteArrayInputStream("a\r\nb\n".getBytes(StandardCharsets.UTF_8))));
		assertEquals("a b", mapper.decodeParameters("a%20b"));
		// %20 is decoded but "+" is kept, unlike form decoding.
		assertEquals("a+b", mapper.decodeParameters("a+b"));
		assertSame(address, ContentMapper.getRefRecord(Optional.of(person.getField(4))));

		// docs:node refers to itself and docs:tree reaches itself past a sibling, so both count as
		// recursive. home refers to docs:address twice as siblings, and that is not a cycle.
		Namespace.current().putNode(new NSRecord("docs:node", 2, 0, null, field("v", "string", null), new NSRecordRef("next", 0, null, "docs:node")));
		assertTrue(mapper.isRecursiveRecord((NSRecord) Namespace.current().getNode(com.wm.lang.ns.NSName.create("docs:node")), new ArrayDeque<>()));
		assertFalse(mapper.isRecursiveRecord(address, new ArrayDeque<>()));
		Namespace.current().putNode(new NSRecord("docs:tree", 2, 0, null, new NSRecord("leaf", 2, 0, null), new NSRecordRef("parent", 0, null, "docs:tree")));
		assertTrue(mapper.isRecursiveRecord((NSRecord) Namespace.current().getNode(com.wm.lang.ns.NSName.create("docs:tree")), new ArrayDeque<>()));
		assertFalse(mapper.isRecursiveRecord(new NSRecord("home", 2, 0, null, new NSRecordRef("billing", 0, null, "docs:address"), new NSRecordRef("shipping", 0, null, "docs:address")), new ArrayDeque<>()));

		Set<NSField> flat = new HashSet<>();
		mapper.getFlatListForFields(person, flat);
		assertTrue(flat.contains(address.getField(0)) && flat.contains(person.getField(5)) && flat.contains(person.getField(0)));
		// The set keys on identity because NSNode has no equals. It holds person's 7 fields plus
		// address.city and phones.number, giving 9.
		assertEquals(9, flat.size());
	}
}
