package com.wm.lang.ns;

/**
 * Stand-in for the server's namespace node.
 */
public class NSNode {

	private final NSName nsName;

	public NSNode(NSName nsName) {
		this.nsName = nsName;
	}

	public NSName getNSName() {
		return nsName;
	}
}
