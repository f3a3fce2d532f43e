package com.wm.data;

import com.wm.util.Values;

/**
 * Stand-in for the server's document factory.
 */
public class IDataFactory {

	public static IData create() {
		return new Values();
	}
}
