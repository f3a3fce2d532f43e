package com.wm.app.b2b.server.jms;

import java.text.MessageFormat;

/**
 * Stand-in for the server's JMS failure: a message of the JMS bundle with its arguments.
 */
public class JMSSubsystemException extends Exception {

	public JMSSubsystemException(String message, String[] args) {
		super(MessageFormat.format(message, (Object[]) args));
	}
}
