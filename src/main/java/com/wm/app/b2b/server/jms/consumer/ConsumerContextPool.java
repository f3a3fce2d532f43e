package com.wm.app.b2b.server.jms.consumer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import javax.jms.JMSException;

/**
 *  Holds between min and max consumer contexts of a consumer, opened on demand.
 */
class ConsumerContextPool {

  private final Deque<PooledConsumerContext> _free = new ArrayDeque<PooledConsumerContext>();
  private final Set<PooledConsumerContext>   _used = new HashSet<PooledConsumerContext>();
  private final int                          _minSize;
  private int                                _maxSize;
  private final Consumer                     _consumer;
  private boolean                            _destroyed;
  private int                                _lastID;

  ConsumerContextPool(int min, int max, Consumer consumer) {
    _minSize = min;
    _maxSize = Math.max(min, max);
    _consumer = consumer;
  }

  /**
   * Lends a free context, opening one while fewer than max are open, else waits for one.
   * @return null once the pool is destroyed.
   */
  synchronized PooledConsumerContext allocate() throws JMSException {
    try {
      while (!_destroyed && _free.isEmpty() && _used.size() >= _maxSize)
        wait();
    } catch (InterruptedException e) {
      return null;
    }
    if (_destroyed)
      return null;
    PooledConsumerContext context = _free.poll();
    if (context == null)
      context = new PooledConsumerContext(++_lastID, _consumer._contextFactory.createContext(), this);
    _used.add(context);
    return context;
  }

  /** A context that comes back past the maximum, or after destroy, is closed. */
  synchronized void release(PooledConsumerContext context, boolean first) {
    if (!_used.remove(context))
      return;
    if (_destroyed || _used.size() + _free.size() >= _maxSize)
      context.getConsumerContext().close();
    else if (first)
      _free.addFirst(context);
    else
      _free.addLast(context);
    notifyAll();
  }

  synchronized int available() {
    return _maxSize - _used.size();
  }

  synchronized int usedCount() {
    return _used.size();
  }

  synchronized void setMaxSize(int max) {
    _maxSize = Math.max(_minSize, max);
    while (_free.size() + _used.size() > _maxSize && !_free.isEmpty())
      _free.poll().getConsumerContext().close();
    notifyAll();
  }

  synchronized int getMaxSize() {
    return _maxSize;
  }

  /** Closes the idle contexts; the pool opens new ones as needed. */
  synchronized void releaseAll() {
    while (!_free.isEmpty())
      _free.poll().getConsumerContext().close();
  }

  /** Closes every context; allocate gives null from now on. */
  synchronized void destroy() {
    _destroyed = true;
    releaseAll();
    for (PooledConsumerContext context : _used)
      context.getConsumerContext().close();
    _used.clear();
    notifyAll();
  }
}
