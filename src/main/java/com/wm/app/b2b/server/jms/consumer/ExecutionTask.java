package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 *  Runs the trigger's service with received messages.
 */
class ExecutionTask {

  //Instance Variables
  protected ConnectionAlias _alias;
  protected Message[]       _messages;
  protected JMSTrigger      _trigger;
  protected int             _destinationIndex;
  protected Session         _session;
  protected MessagingLogger _messagingLogger;

  ExecutionTask(ConnectionAlias alias, Message[] messages, JMSTrigger trigger, int destinationIndex, Session session, MessagingLogger messagingLogger) {
    _alias = alias;
    _messages = messages;
    _trigger = trigger;
    _destinationIndex = destinationIndex;
    _session = session;
    _messagingLogger = messagingLogger;
  }

  /**
   * Runs the service with the message under "JMSMessage", or with a batch trigger's messages under
   * "JMSMessages", then acknowledges them. When the service fails the session is recovered, so the
   * messages come again.
   */
  public void processMessages(Message[] messages) {
    Values in = new Values();
    if (_trigger.getBatchSize() > 1)
      in.put("JMSMessages", messages);
    else
      in.put("JMSMessage", messages[0]);
    try {
      Service.doInvoke(NSName.create(_trigger.getServiceName()), in);
      for (Message message : messages)
        message.acknowledge();
    } catch (Exception e) {
      JournalLogger.logError(996, 134, "JMS trigger " + _trigger.getName() + " failed to process messages: " + e);
      try {
        _session.recover();
      } catch (JMSException jmse) {
        JournalLogger.logError(996, 134, "JMS trigger " + _trigger.getName() + " failed to recover its session: " + jmse);
      }
    }
  }
}
