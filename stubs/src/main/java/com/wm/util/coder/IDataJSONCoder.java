package com.wm.util.coder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.wm.data.IData;
import com.wm.util.Values;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the server's JSON coder, handing on to Jackson. Objects become Values, arrays of
 * objects Values[], other arrays Object[]; a JSON array at the root comes back under "$rootArray".
 */
public class IDataJSONCoder {

	private static final ObjectMapper JSON = new ObjectMapper();

	public IData decodeFromBytes(byte[] bytes) throws IOException {
		Object decoded = toIData(JSON.readValue(bytes, Object.class));
		if (decoded instanceof Values) {
			return (Values) decoded;
		}
		Values root = new Values();
		root.put("$rootArray", decoded);
		return root;
	}

	private static Object toIData(Object value) {
		if (value instanceof Map) {
			Values values = new Values();
			((Map<?, ?>) value).forEach((key, item) -> values.put(key.toString(), toIData(item)));
			return values;
		}
		if (value instanceof List) {
			Object[] items = ((List<?>) value).stream().map(IDataJSONCoder::toIData).toArray();
			boolean documents = items.length > 0 && Arrays.stream(items).allMatch(Values.class::isInstance);
			return documents ? Arrays.copyOf(items, items.length, Values[].class) : items;
		}
		return value;
	}
}
