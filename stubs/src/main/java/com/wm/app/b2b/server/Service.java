/*
 * Looks up registered services by full name; unknown names and runtime failures throw
 * ServiceException.
 */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

/**
 * Stand-in for the server's service invoker: it runs the services that the host registered by
 * name.
 */
public class Service {

	private static final Map<String, UnaryOperator<Values>> services = new ConcurrentHashMap<>();

	public static void register(String name, UnaryOperator<Values> service) {
		services.put(name, service);
	}

	public static Values doInvoke(NSName name, Values input) throws ServiceException {
		UnaryOperator<Values> service = services.get(name.getFullName());
		if (service == null) {
			throw new ServiceException("Service not found: " + name);
		}
		try {
			return service.apply(input);
		} catch (RuntimeException e) {
			throw new ServiceException(e);
		}
	}
}
