package com.wm.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Message bundle for facility 166, the REST messages; every key has the form "ISS.0166.nnnn", and
 * {0}, {1} are filled by argument position.
 */
public class RESTMsgBundle extends B2BListResourceBundle {

	public int getFacility() {
		return 166;
	}

	static final Object contents[][] = {
			{ "ISS.0166.0121", "Value {0} is not valid for field {1}." }
	};

	protected Object[][] getContents() {
		return contents;
	}
}
