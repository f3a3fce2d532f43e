package com.wm.app.b2b.server.jms.consumer;

import com.pcbsys.nirvana.nJMS.MessageConsumerImpl;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;

/**
 *  Represents a Continuous Consumer.
 */
class ContinuousConsumer extends Consumer {

  //Instance Variables
   ConsumerContextPool         _sessionPool;
   int                         _consumerIndex;
   
   //Static/Final Instance Variables
  final static int POLLING_INTERVAL = Math.max(Config.getIntProperty(3000, "watt.server.jms.trigger.caching.pollingInterval"), 100);

  /**
   * ContinuousConsumer Constructor.
   * 
   * @param alias
   * @param trigger
   * @param threadPool
   * @param contextFactory
   * @param consumerIndex
   * @throws JMSSubsystemException
   */
  protected ContinuousConsumer(ConnectionAlias alias, JMSTrigger trigger, ControlledConsumerThreadPool threadPool, ConsumerContextFactory contextFactory, int consumerIndex) throws JMSSubsystemException {
    super(alias, trigger, threadPool, contextFactory);
    
    _consumerIndex = consumerIndex;
    // The pool holds at least one context and at most the throttled thread count for this consumer
    // index; notifyThrottleChange later changes only the maximum.
    _sessionPool = new ConsumerContextPool(1, _trigger.getTotalThrottledThreads(consumerIndex), this);
  
  }
   
  /**
   * Receive a set of messages from this consumer and dispatch them to the thread pool for processing.
   * 
   */
  protected void receiveMessages() throws Exception {

    boolean msgFound = false;
    
    // A null context ends the poll with an exception, so no receive is tried without a context.
    PooledConsumerContext  pooledConsumerContext = _sessionPool.allocate();
    
    if (pooledConsumerContext == null) {
      JournalLogger.logDebugPlus(5, 998, 134, "ConcurrentConsumer#receiveMessages: pooledConsumerContext = null.");
      throw new ConsumerContextException("Could not allocate PooledConsumerContext");
    }

    ConsumerContext consumerContext = pooledConsumerContext.getConsumerContext();
    
    int destinationIndex;
    MessageConsumer consumer;
    
    try{
      destinationIndex = consumerContext.getNextIndex();  // Destination index
      consumer = pooledConsumerContext.getConsumerContext().getMessageConsumer(destinationIndex);
      
    
    }catch(Exception ex) {
      // Any failure while choosing the destination or its consumer returns the context and is
      // reported as an unexpected trigger error for this trigger.
      pooledConsumerContext.poolReturn(true);
      throw new JMSSubsystemException(JMSBundle.JMS_TRIGGER_UNEXPECTED_ERROR, new String[]{_trigger.getName(), "Error retrieving continuous consumer"});
    }
    
    
    Message[] messages = null;
    // Tracks whether the context was already handed back, so the final checks below skip a second
    // return.
    boolean resourceReturned = false;   
    
    // While suspended nothing is received, msgFound stays false and the context goes back to the
    // pool at the end.
    if( !isSuspended() ) {

      if( _messagingLogger.isLoggable() )
        _messagingLogger.logTrace(460, _alias.getName(), _trigger.getName(), new String[]{String.valueOf(pooledConsumerContext.getID()), String.valueOf(_sessionPool.available()), String.valueOf(POLLING_INTERVAL)});

      try {
        
        // Nirvana aliases with prefetch or batching fetch up to the larger of the two in one call,
        // e.g. prefetch 10 and batch 3 give a count of 10.
        if (_alias.isNirvana() && ( _trigger.getPrefetchSize() > 1 || _batchSize > 1)) {  // Horizontal Scale with prefetch in the UM code.
          messages = receiveCachedMessagesFromUM((MessageConsumerImpl)consumer, Math.max(_trigger.getPrefetchSize(), _batchSize), pooledConsumerContext);
        }
        else if (_batchSize > 1) {

          messages = receiveBatchOfMessages(consumer, pooledConsumerContext);
                  
        }else {
          messages = receiveSingleMessage(consumer, pooledConsumerContext);
        }
        
        // A null array and an empty array both mean nothing was received.
        if(messages != null && messages.length > 0)
          msgFound = true;

        if (msgFound) {

          // Suspension can happen during the blocking receive; with redelivery failure action 1
          // the session is recovered instead of dispatching the messages.
          if (isSuspended() && _trigger.getRedeliveryFailureAction() == 1) {
            // recover the messages
            pooledConsumerContext.getConsumerContext().getSession().recover();
            msgFound = false;  // nothing was dispatched, so the context goes back to the pool below
            if( _messagingLogger.isLoggable() )
            _messagingLogger.logTrace(463, _alias.getName(), _trigger.getName(), new String[]{String.valueOf(pooledConsumerContext.getID()), String.valueOf(messages.length)});
          } else {
            // The dispatched task takes over the context and returns it to the pool when it
            // finishes.
            ContinuousExecutionTask task = new ContinuousExecutionTask(_alias, messages, _trigger, _consumerIndex, destinationIndex, pooledConsumerContext, _threadPool, _messagingLogger);
            String threadID = _threadPool.runTarget(task);
            pooledConsumerContext.setThreadID(threadID);
          }

        }

      } catch(Throwable t) {
        // session became bad. Return it to the pool.
        pooledConsumerContext.poolReturn(true);
        resourceReturned = true;

        // After deactivation the error is not handled or rethrown; the context has already been
        // returned above.
        if(_state == 0) { // if consumer has not been deactivated
        
          if (t instanceof javax.jms.IllegalStateException) {
            handleIllegalStateException((javax.jms.IllegalStateException) t);  // logs exception and waits up to 5 seconds for all in use sessions to complete before releasing the session pool
          }else if (t instanceof OutOfMemoryError) {
            handleOutOfMemoryError((OutOfMemoryError) t, pooledConsumerContext.getConsumerContext());
          }else {
            // Errors other than IllegalStateException and OutOfMemoryError are rethrown wrapped in
            // a checked Exception.
            throw new Exception(t);
          }
        }
      } 
    }
        
       /*
        * If the consumer is no longer active, return the context to the pool now.
        */
        
       if(_state != 0 && !resourceReturned) {
         // Deactivated consumers hand the context back here, unless the catch above already did,
         // passing true only when no message was found.
         pooledConsumerContext.poolReturn(!msgFound);
         resourceReturned = true;
       }
       
       // Return the context directly if no messages were dispatched
       if (!resourceReturned && !msgFound)
         pooledConsumerContext.poolReturn(true);
  }

   /**
   * Get configured number of messages in a single batch
   * @param jmsConsumer
   * @param pooledConsumerContext
   * @return
   * @throws JMSException
   */
  private Message[] receiveBatchOfMessages(MessageConsumer jmsConsumer, PooledConsumerContext pooledConsumerContext) throws JMSException {
    Message firstMsg;
    Message[] messages = null;
    // Marks this thread as blocked in receive so getCurrentThreadCount does not count it; the
    // finally clears the flag even when receive throws.
    _isWaiting = true;
    try{


      // Only the first message waits up to POLLING_INTERVAL; if none arrives the method returns
      // null.
      if ((firstMsg = jmsConsumer.receive(POLLING_INTERVAL)) != null) {
        
        ArrayList<Message> messageList = new ArrayList<Message>();
        messageList.add(firstMsg);
        
        if( _messagingLogger.isLoggable() )
          _messagingLogger.logInfoWithoutUUID(466, _alias.getName(), firstMsg.getJMSDestination().toString(), firstMsg.getJMSMessageID(), _trigger.getName(), new String[]{String.valueOf(pooledConsumerContext.getID())});      
        
                  
        // The remaining batchSize - 1 receives wait 1 ms each and stop at the first miss, e.g.
        // batch size 5 gives at most 1 + 4 messages.
        for (int j = 0; j < _batchSize - 1; j++) {
          Message batchMsg;
          if ((batchMsg = jmsConsumer.receive(1L)) != null) {
            
            messageList.add(batchMsg);
            
            if( _messagingLogger.isLoggable() )
              _messagingLogger.logInfoWithoutUUID(467, _alias.getName(), batchMsg.getJMSDestination().toString(),  batchMsg.getJMSMessageID(), _trigger.getName(), new String[]{String.valueOf(pooledConsumerContext.getID())});
          }
          else {
            break;
          }
        }
        
        
        messages = new Message[messageList.size()];
        
        messages = messageList.toArray(messages);
                
             
      } 
    }finally {
      _isWaiting = false;
    }
    
    return messages;
  }

  private Message[] receiveSingleMessage(MessageConsumer jmsConsumer, PooledConsumerContext pooledConsumerContext) throws JMSException {
    
    Message msg = null;
    // Same waiting flag as the batch path, cleared before logging.
    _isWaiting = true;
    try{
      msg = jmsConsumer.receive(POLLING_INTERVAL);
    }finally {
      _isWaiting = false;
    }

    if(msg != null) {            
      if( _messagingLogger.isLoggable() )
        _messagingLogger.logInfoWithoutUUID(462, _alias.getName(), msg.getJMSDestination().toString(), msg.getJMSMessageID(), _trigger.getName(), new String[]{String.valueOf(pooledConsumerContext.getID())});
      return new Message[]{msg};
    } else {

      if( _messagingLogger.isLoggable() )
        _messagingLogger.logTrace(461, _alias.getName(), _trigger.getName(), new String[]{String.valueOf(pooledConsumerContext.getID()), String.valueOf(_sessionPool.available()), String.valueOf(POLLING_INTERVAL)});

      // Null means nothing arrived within POLLING_INTERVAL.
      return null;
    }

  
  }

  /**
   * Get cached messages for this consumer from the UM lib.
   * @param jmsConsumer
   * @param count
   * @param pooledConsumerContext
   * @return
   * @throws JMSException
   */
  private Message[] receiveCachedMessagesFromUM(MessageConsumerImpl jmsConsumer, int count, PooledConsumerContext pooledConsumerContext) throws JMSException {
    
    _isWaiting = true;

    Message[] messages = null;
    
    try {
      
      // Waits up to POLLING_INTERVAL for at most count messages; a null or empty list leaves the
      // result null.
      List<Message> messageList = jmsConsumer.receiveMessages(POLLING_INTERVAL, count);

      if (messageList != null && messageList.size() > 0) {

        messages = new Message[messageList.size()];
        messages = messageList.toArray(messages);
        
        if( _messagingLogger.isLoggable() ) {
          _messagingLogger.logInfo(464, _alias.getName(), _trigger.getName(), new String[] {String.valueOf(pooledConsumerContext.getID()), String.valueOf(messages.length)});
          
          for (int i=0; i<messages.length; i++) {
            Message msg = messages[i];
            
            _messagingLogger.logTraceWithoutUUID(465, _alias.getName(), msg.getJMSDestination().toString(),  msg.getJMSMessageID(), _trigger.getName(), new String[]{String.valueOf(i), String.valueOf(pooledConsumerContext.getID())});
          }
        }
        
      }else {
        if( _messagingLogger.isLoggable() )
          _messagingLogger.logTrace(461, _alias.getName(), _trigger.getName(), new String[]{String.valueOf(pooledConsumerContext.getID()), String.valueOf(_sessionPool.available()), String.valueOf(POLLING_INTERVAL)});
      }
                
    }catch (NoSuchMethodError ex) { // MessageConsumerImpl.receiveMessages is unavailable; fall back to a single receive
      messages = receiveSingleMessage(jmsConsumer, pooledConsumerContext);
    }finally {
      _isWaiting = false;
    }
    
    return messages;
  }

  
 /**
  * Notify the session pool of the changed max size.
  */
 protected void notifyThrottleChange(){
   // Resizing is applied only while the consumer is active.
   if(_state == 0 ) {
     int throttledMax = _trigger.getTotalThrottledThreads(_consumerIndex);
     _sessionPool.setMaxSize(throttledMax);
     JournalLogger.logDebugPlus(1, 50, 134, new Object[] {_trigger.getName(), _sessionPool.getMaxSize(), throttledMax});
   }
 }
 
 /**
  * Get the count of current threads for this consumer.
  * 
  */
 protected int getCurrentThreadCount(){
   // -1 signals that the pool has been destroyed.
   if(_sessionPool == null)
    return -1;
   
   int used = _sessionPool.usedCount();
   // A thread blocked in receive holds a context but is not processing, e.g. 3 used with one
   // waiting reports 2.
   if (used > 0 && _isWaiting) {
     used--;  // don't count a consumer thread that is waiting to receive a message
   }
   return used;
 }
 
 /**
  * Return true if any messages have been received and are awaiting transactional
  * completion.
  */
 protected boolean hasOutstandingTransactions(){
   // This consumer never reports outstanding transactions.
   return false;
 }
 
 
 /**
  * Destroy this consumer if inactive.
  */
 protected synchronized void destroyIfInactive(){
   // Destroys only when no context is in use.
   if(_sessionPool != null && _sessionPool.usedCount() < 1)
     destroy();
 }
 
 /**
  * Destroy this consumer.
  */
 protected synchronized void destroy(){
   if(_sessionPool != null) {
    _sessionPool.destroy();
    // Clearing the reference makes later destroy calls no-ops and getCurrentThreadCount return -1.
    _sessionPool = null;
  }
 }
 
 
 /**
  * Waits for all sessions to be returned to the pool before releasing the current pool.  Logs exception as a warning.
  */
 private void handleIllegalStateException(javax.jms.IllegalStateException ise) {
   JournalLogger.logWarning(39, 134, _trigger.getAliasName(), ise);
   // Ten checks 500 ms apart give a wait of at most 5 seconds.
   int waitForSessions = 10;   
   JournalLogger.logDebugPlus(5, 998, 134, "Bad session detected. Waiting for inuse sessions to complete.");
   // The wait ends early if the consumer is deactivated.
   while (_state == 0 && waitForSessions-- > 0) {
     try {Thread.sleep(500);}catch(Exception ignored){}
     if (_sessionPool.usedCount() == 0) {
       JournalLogger.logInfo(998, 134, "Session Pool being destroyed and recreated due to bad session(s).");
       // The pool is released only once no context is in use; if contexts are still in use after 5
       // seconds it is left as is.
       _sessionPool.releaseAll();
       break;
     }
   }
 }
 
 
 
}
