package com.wm.app.b2b.server.jms.consumer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *  Runs a trigger's execution tasks on pooled threads.
 */
class ControlledConsumerThreadPool {

  private final String          _name;
  private final ExecutorService _executor;
  final AtomicInteger           _targetCount = new AtomicInteger();

  ControlledConsumerThreadPool(String name) {
    _name = name;
    _executor = Executors.newCachedThreadPool(target -> new Thread(target, _name));
  }

  /**
   * Runs the target on a pool thread.
   * @return the ID the target's thread is known by.
   */
  String runTarget(Runnable target) {
    _executor.execute(target);
    return _name + " #" + _targetCount.incrementAndGet();
  }

  /** Called by a finished target: its thread goes back to the pool under the pool's name. */
  void onComplete() {
    Thread.currentThread().setName(_name);
  }

  /** Waits for the running targets to finish. */
  void shutdown() throws InterruptedException {
    _executor.shutdown();
    _executor.awaitTermination(1, TimeUnit.MINUTES);
  }
}
