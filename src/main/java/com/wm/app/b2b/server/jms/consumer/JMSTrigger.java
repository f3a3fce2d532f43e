package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;

/**
 *  A JMS trigger: runs its service with the messages that arrive on its queues through a
 *  connection alias.
 */
public class JMSTrigger {

  public final static int STATE_ACTIVE    = 0;
  public final static int STATE_SUSPENDED = 1;

  //Instance Variables
  private final String                   _name;
  private final ConnectionAlias          _alias;
  private final String                   _serviceName;
  private final String[]                 _destinations;
  private int                            _batchSize = 1;
  private int                            _prefetchSize = 1;
  private int                            _maxThreads = 1;
  private int                            _redeliveryFailureAction;
  private volatile int                   _state = STATE_ACTIVE;
  ControlledConsumerThreadPool           _threadPool;
  ContinuousConsumer                     _consumer;
  private Thread                         _consumerThread;

  /**
   * @param serviceName  the service that runs with each message, or each batch
   * @param destinations the queues it receives from
   */
  public JMSTrigger(String name, ConnectionAlias alias, String serviceName, String... destinations) {
    _name = name;
    _alias = alias;
    _serviceName = serviceName;
    _destinations = destinations;
  }

  public String getName() { return _name; }

  public String getAliasName() { return _alias.getName(); }

  public String getServiceName() { return _serviceName; }

  public String[] getDestinations() { return _destinations; }

  public int getBatchSize() { return _batchSize; }

  public void setBatchSize(int batchSize) { _batchSize = batchSize; }

  public int getPrefetchSize() { return _prefetchSize; }

  public void setPrefetchSize(int prefetchSize) { _prefetchSize = prefetchSize; }

  /** 1: messages received while the trigger is suspended are recovered and come again. */
  public int getRedeliveryFailureAction() { return _redeliveryFailureAction; }

  public void setRedeliveryFailureAction(int action) { _redeliveryFailureAction = action; }

  public int getState() { return _state; }

  /** The thread limit of the given consumer; this trigger has one consumer. */
  public int getTotalThrottledThreads(int consumerIndex) { return _maxThreads; }

  /** Changes the thread limit; a started consumer resizes its context pool. */
  public synchronized void setMaxThreads(int maxThreads) {
    _maxThreads = maxThreads;
    if (_consumer != null)
      _consumer.notifyThrottleChange();
  }

  public boolean isConsumerStarted() {
    return _consumer != null && _consumer._state == 0;
  }

  /** The threads processing messages now, or -1 once the consumer is destroyed. */
  public int getCurrentThreadCount() {
    return _consumer == null ? -1 : _consumer.getCurrentThreadCount();
  }

  public synchronized void start() throws JMSSubsystemException {
    _threadPool = new ControlledConsumerThreadPool("JMS Trigger " + _name);
    _consumer = new ContinuousConsumer(_alias, this, _threadPool, new ConsumerContextFactory(_alias, this), 0);
    _consumerThread = new Thread(_consumer, "JMS Trigger Consumer - " + _name);
    _consumerThread.start();
  }

  /** Deactivates the consumer, waits for its running tasks, then destroys it. */
  public synchronized void stop() throws InterruptedException {
    _consumer.deactivate();
    _consumerThread.join();
    _threadPool.shutdown();
    _consumer.destroyIfInactive();
  }

  public void suspend() { _state = STATE_SUSPENDED; }

  public void resume() { _state = STATE_ACTIVE; }
}
