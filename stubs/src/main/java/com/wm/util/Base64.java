package com.wm.util;

/**
 * Stand-in for the server's Base64 codec, handing on to the JDK's; decoding skips line breaks.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
