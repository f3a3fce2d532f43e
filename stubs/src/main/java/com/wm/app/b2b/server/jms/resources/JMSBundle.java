package com.wm.app.b2b.server.jms.resources;

/**
 * Stand-in for the server's JMS messages.
 */
public class JMSBundle {

	public static final String JMS_TRIGGER_UNEXPECTED_ERROR = "JMS trigger {0} encountered an unexpected error: {1}";
}
