package com.pcbsys.nirvana.nJMS;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

import org.apache.activemq.ActiveMQMessageConsumer;

/**
 * Stand-in for the UM client's message consumer, handing on to the broker's consumer: it fetches
 * several messages in one call and tells whether messages wait in its local prefetch cache.
 */
public class MessageConsumerImpl implements MessageConsumer {

	private final MessageConsumer consumer;

	public MessageConsumerImpl(MessageConsumer consumer) {
		this.consumer = consumer;
	}

	/** Waits up to timeout for the first message, then takes at most count in all without waiting. */
	public List<Message> receiveMessages(long timeout, int count) throws JMSException {
		List<Message> messages = new ArrayList<>();
		Message message = consumer.receive(timeout);
		while (message != null) {
			messages.add(message);
			message = messages.size() < count ? consumer.receiveNoWait() : null;
		}
		return messages;
	}

	public boolean hasMessagesCached() {
		return ((ActiveMQMessageConsumer) consumer).getMessageSize() > 0;
	}

	public String getMessageSelector() throws JMSException {
		return consumer.getMessageSelector();
	}

	public MessageListener getMessageListener() throws JMSException {
		return consumer.getMessageListener();
	}

	public void setMessageListener(MessageListener listener) throws JMSException {
		consumer.setMessageListener(listener);
	}

	public Message receive() throws JMSException {
		return consumer.receive();
	}

	public Message receive(long timeout) throws JMSException {
		return consumer.receive(timeout);
	}

	public Message receiveNoWait() throws JMSException {
		return consumer.receiveNoWait();
	}

	public void close() throws JMSException {
		consumer.close();
	}
}
