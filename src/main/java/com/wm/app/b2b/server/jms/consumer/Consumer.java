/*
 * Holds what every trigger consumer shares: the alias, trigger, thread pool and context factory,
 * plus the batch size read from the trigger once at construction. Subclasses supply
 * receiveMessages, and run calls it repeatedly until deactivate sets _state to a nonzero value. A
 * receive that throws is logged and followed by a 100 ms sleep, so the thread keeps running rather
 * than ending.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.util.JournalLogger;

/**
 *  Base of the trigger consumers: runs the receive loop on its own thread while active.
 */
abstract class Consumer implements Runnable {

  //Instance Variables
  protected ConnectionAlias              _alias;
  protected JMSTrigger                   _trigger;
  protected ControlledConsumerThreadPool _threadPool;
  protected ConsumerContextFactory       _contextFactory;
  protected int                          _batchSize;
  protected MessagingLogger              _messagingLogger = new MessagingLogger();
  /** 0 while active; any other value once deactivated. */
  protected volatile int                 _state = 0;
  protected volatile boolean             _isWaiting;

  //Static/Final Instance Variables
  final static int SUSPEND_WAIT = 100;

  protected Consumer(ConnectionAlias alias, JMSTrigger trigger, ControlledConsumerThreadPool threadPool, ConsumerContextFactory contextFactory) throws JMSSubsystemException {
    _alias = alias;
    _trigger = trigger;
    _threadPool = threadPool;
    _contextFactory = contextFactory;
    // The value is copied here, so a later setBatchSize on the trigger does not reach an existing
    // consumer.
    _batchSize = trigger.getBatchSize();
  }

  protected abstract void receiveMessages() throws Exception;

  protected abstract void notifyThrottleChange();

  protected abstract int getCurrentThreadCount();

  protected abstract boolean hasOutstandingTransactions();

  protected abstract void destroyIfInactive();

  protected abstract void destroy();

  protected boolean isSuspended() {
    return _trigger.getState() == JMSTrigger.STATE_SUSPENDED;
  }

  /**
   * Receives while active, pausing while suspended or after a failure.
   */
  public void run() {
    // _state is volatile, so a deactivate call from another thread ends the loop once the current
    // receiveMessages call returns.
    while (_state == 0) {
      try {
        receiveMessages();
        if (isSuspended())
          pause();
      } catch (Exception e) {
        JournalLogger.logError(998, 134, "JMS trigger " + _trigger.getName() + " failed to receive: " + e);
        pause();
      }
    }
  }

  void deactivate() {
    _state = 1;
  }

  protected void handleOutOfMemoryError(OutOfMemoryError error, ConsumerContext consumerContext) {
    JournalLogger.logError(997, 134, "JMS trigger " + _trigger.getName() + " ran out of memory; its messages will be redelivered: " + error);
    pause();
  }

  private static void pause() {
    // An interrupt only cuts the sleep short and is swallowed, so it cannot end the loop; only
    // _state can.
    try {Thread.sleep(SUSPEND_WAIT);}catch(InterruptedException ignored){}
  }
}
