package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.LinkedHashMap;

/**
 * Stand-in for the server's Values: an ordered map that is also a pipeline document.
 */
public class Values extends LinkedHashMap<String, Object> implements IData {

	public static Values use(IData data) {
		return (Values) data;
	}

	public IDataCursor getCursor() {
		return new IDataCursor(this);
	}

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	/** A missing value reads as 0. */
	public long getLong(String key) {
		Object value = get(key);
		return value == null ? 0 : Long.parseLong(value.toString());
	}

	public Values[] getValuesArray(String key) {
		return (Values[]) get(key);
	}
}
