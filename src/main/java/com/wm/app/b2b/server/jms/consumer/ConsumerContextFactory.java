/*
 * Builds a ConsumerContext from a fresh session on the alias and one consumer per trigger
 * destination, in the trigger's order.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 *  Opens consumer contexts for a trigger on its alias's connection.
 */
class ConsumerContextFactory {

  private final ConnectionAlias _alias;
  private final JMSTrigger      _trigger;

  ConsumerContextFactory(ConnectionAlias alias, JMSTrigger trigger) {
    _alias = alias;
    _trigger = trigger;
  }

  ConsumerContext createContext() throws JMSException {
    Session session = _alias.createSession();
    String[] destinations = _trigger.getDestinations();
    MessageConsumer[] consumers = new MessageConsumer[destinations.length];
    for (int i = 0; i < destinations.length; i++)
      consumers[i] = session.createConsumer(session.createQueue(destinations[i]));
    return new ConsumerContext(session, consumers);
  }
}
