package com.wm.net;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the server's URL codec, handing on to the JDK's UTF-8 decoder.
 */
public class EncodeURL {

	public static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}
}
