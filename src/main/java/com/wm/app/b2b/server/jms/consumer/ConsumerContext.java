package com.wm.app.b2b.server.jms.consumer;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 *  A session with one message consumer per destination of the trigger.
 */
class ConsumerContext {

  private final Session           _session;
  private final MessageConsumer[] _consumers;
  private int                     _nextIndex = -1;

  ConsumerContext(Session session, MessageConsumer[] consumers) {
    _session = session;
    _consumers = consumers;
  }

  /**
   * Goes round the destinations, one index a call.
   */
  synchronized int getNextIndex() {
    _nextIndex = (_nextIndex + 1) % _consumers.length;
    return _nextIndex;
  }

  MessageConsumer getMessageConsumer(int destinationIndex) {
    return _consumers[destinationIndex];
  }

  Session getSession() {
    return _session;
  }

  void close() {
    try {
      _session.close();
    } catch (JMSException ignored) {
      // a bad session may already be closed
    }
  }
}
