package com.wm.app.b2b.server.jms;

import com.pcbsys.nirvana.nJMS.MessageConsumerImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * Stand-in for the server's JMS connection alias: a named connection on a javax.jms
 * ConnectionFactory. A UM alias's sessions give out the UM client's
 * MessageConsumerImpl; a horizontal-scalability alias is a UM alias.
 */
public class ConnectionAlias {

	private final String name;
	private final ConnectionFactory factory;
	private final boolean nirvana;
	private final boolean horizontalScalability;
	private Connection connection;

	public ConnectionAlias(String name, ConnectionFactory factory, boolean nirvana, boolean horizontalScalability) {
		this.name = name;
		this.factory = factory;
		this.nirvana = nirvana || horizontalScalability;
		this.horizontalScalability = horizontalScalability;
	}

	public String getName() {
		return name;
	}

	public boolean isNirvana() {
		return nirvana;
	}

	public boolean isHorizontalScalabilityEnabled() {
		return horizontalScalability;
	}

	/** Opens a client-acknowledge session, starting the alias's connection on first use. */
	public synchronized Session createSession() throws JMSException {
		if (connection == null) {
			connection = factory.createConnection();
			connection.start();
		}
		Session session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
		if (!nirvana) {
			return session;
		}
		return (Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Session.class }, (proxy, method, args) -> {
			try {
				Object result = method.invoke(session, args);
				return result instanceof MessageConsumer ? new MessageConsumerImpl((MessageConsumer) result) : result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	public synchronized void close() throws JMSException {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}
}
