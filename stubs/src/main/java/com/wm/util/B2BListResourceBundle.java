package com.wm.util;

import java.util.ListResourceBundle;

/**
 * Stand-in for the server's message bundle base: a list bundle that names its facility.
 */
public abstract class B2BListResourceBundle extends ListResourceBundle {

	public abstract int getFacility();
}
