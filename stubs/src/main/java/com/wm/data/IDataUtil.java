package com.wm.data;

/**
 * Stand-in for the server's document helpers: put and get through a cursor.
 */
public class IDataUtil {

	public static void put(IDataCursor cursor, String key, Object value) {
		cursor.data.put(key, value);
	}

	public static Object get(IDataCursor cursor, String key) {
		return cursor.data.get(key);
	}

	public static IData getIData(IDataCursor cursor, String key) {
		return (IData) get(cursor, key);
	}
}
