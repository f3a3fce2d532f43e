package com.wm.app.b2b.server.jms.consumer;

/**
 *  Thrown when no consumer context can be had.
 */
class ConsumerContextException extends Exception {

  ConsumerContextException(String message) {
    super(message);
  }
}
