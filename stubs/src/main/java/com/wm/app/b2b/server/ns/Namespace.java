package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the server's namespace: it finds the nodes that the host registered by full name.
 */
public class Namespace {

	private static final Namespace current = new Namespace();

	private final Map<String, NSNode> nodes = new ConcurrentHashMap<>();

	public static Namespace current() {
		return current;
	}

	public void putNode(NSNode node) {
		nodes.put(node.getNSName().getFullName(), node);
	}

	public NSNode getNode(NSName name) {
		return nodes.get(name.getFullName());
	}
}
