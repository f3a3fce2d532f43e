package com.wm.app.b2b.server.jms.consumer;

import javax.jms.JMSException;

/**
 *  A consumer context lent out by a ConsumerContextPool.
 */
class PooledConsumerContext {

  private final int                 _id;
  private final ConsumerContext     _consumerContext;
  private final ConsumerContextPool _pool;
  private String                    _threadID;

  PooledConsumerContext(int id, ConsumerContext consumerContext, ConsumerContextPool pool) {
    _id = id;
    _consumerContext = consumerContext;
    _pool = pool;
  }

  ConsumerContext getConsumerContext() {
    return _consumerContext;
  }

  int getID() {
    return _id;
  }

  /** The thread of the task that holds this context. */
  void setThreadID(String threadID) {
    _threadID = threadID;
  }

  /**
   * Returns this context to its pool.
   * @param recover true when no task took over the received messages, so any that were received
   *                and not acknowledged are recovered and come again.
   */
  void poolReturn(boolean recover) {
    poolReturn(recover, false);
  }

  /**
   * @param outstandingRequests true when fetch requests are still outstanding on this context, so
   *                            it is lent out next.
   */
  void poolReturn(boolean recover, boolean outstandingRequests) {
    if (recover) {
      try {
        _consumerContext.getSession().recover();
      } catch (JMSException ignored) {
        // a bad session cannot recover; its messages come again once it is closed
      }
    }
    _threadID = null;
    _pool.release(this, outstandingRequests);
  }
}
