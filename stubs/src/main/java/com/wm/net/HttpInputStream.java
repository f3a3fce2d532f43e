package com.wm.net;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Stand-in for the server's HTTP request body stream.
 */
public class HttpInputStream extends FilterInputStream {

	public HttpInputStream(InputStream in) {
		super(in);
	}
}
