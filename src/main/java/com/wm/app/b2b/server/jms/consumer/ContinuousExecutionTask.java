/*
 * Runs on a pooled consumer thread to process the messages a continuous consumer already received,
 * then, when horizontal scalability is on for the alias or the continuous-run property is set,
 * keeps pulling more messages through the same consumer context for the same destination index.
 * run drives the flow: the initial array goes to processMessages, processNext handles the
 * follow-on loop, and the finally block calls the thread pool's onComplete before returning the
 * pooled context. The follow-on loop either reads the UM client's local cache without waiting or
 * does one blocking receive bounded by POLLING_INTERVAL.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.pcbsys.nirvana.nJMS.MessageConsumerImpl;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;

class ContinuousExecutionTask extends ExecutionTask implements Runnable {
    
    //Instance Variables
    protected ControlledConsumerThreadPool _threadPool;
    private   PooledConsumerContext        _pooledConsumerContext;
    private   int                          _consumerIndex;
    /**
     * Cleared when the UM consumer lacks hasMessagesCached; processNext then stops looping after
     * the blocking fallback receive.
     */
    private   boolean					   _hasCachedMethod;
    /**
     * Running count of messages returned by receiveMessage over this task's lifetime, used only in
     * log entries.
     */
    private    int                         _nextMessageCount = 0;
    /**
     * Reset to zero at each cached receive; run tells poolReturn whether it is positive.
     */
    int                        _outstandingHsRequests; // Horizontal Scalability - outstanding requests
    
    //Static/Final Instance Variables
    final static boolean ENABLE_CONTINUOUS_RUN = Config.getBooleanProperty(false, "watt.beta.jms.trigger.caching.enableContinuousConsumer");
    /**
     * Floored at 100 ms: a configured 50 becomes 100, and an unset property gives 3000.
     */
    final static int POLLING_INTERVAL = Math.max(Config.getIntProperty(3000, "watt.server.jms.trigger.caching.pollingInterval"), 100);

    /**
     * ContinuousExecutionTask constructor.
     * 
     * @param alias
     * @param messages
     * @param trigger
     * @param consumerIndex
     * @param destinationIndex  Index of destination getting message consumer from.
     * @param pooledConsumerContext
     * @param threadPool
     * @param messagingLogger 
     */
    public ContinuousExecutionTask(ConnectionAlias alias, Message[] messages, JMSTrigger trigger, int consumerIndex, int destinationIndex, PooledConsumerContext pooledConsumerContext, ControlledConsumerThreadPool threadPool, MessagingLogger messagingLogger){
      // The session comes from the same pooled context whose consumer delivered the messages.
      super(alias, messages, trigger, destinationIndex, pooledConsumerContext.getConsumerContext().getSession(), messagingLogger);
      _pooledConsumerContext = pooledConsumerContext;
      _consumerIndex = consumerIndex;
      _threadPool = threadPool;
    }
    
    /**
     * ExecutionTask's master code to execute in a thread.
     * 
     */
    public void run() {
    	try {
	    	Thread.currentThread().setName(Thread.currentThread().getName() + " - Trigger Execution Task - " + _trigger.getName());
	    	processMessages(_messages);
	    	
	    	// Without either flag the task ends after the initial messages and the context goes
	    	// back to the pool.
	    	if(_alias.isHorizontalScalabilityEnabled() || ENABLE_CONTINUOUS_RUN) {
		        // get the message consumer for processing continuous messages
		        MessageConsumer consumer = _pooledConsumerContext.getConsumerContext().getMessageConsumer(_destinationIndex);           
		        processNext(consumer);    	
	    	}  	
    	}finally {
	        // Completion is reported to the thread pool before the context is returned, and a
	        // failure there is only logged so the return below still happens.
	        if (_threadPool != null) {
	            try {
	            	_threadPool.onComplete();
	            }
	            catch (Throwable t) {
	              JournalLogger.logError(999, 134, "ContinuousExecutionTask#run unable to return thread to pool: " + t);
	            }
	          }
	    	
	    	// Runs even when processing throws, so the context is handed back after every run.
	    	_pooledConsumerContext.poolReturn(false, _outstandingHsRequests > 0);
    	}
        
    }

    /**
     * Continue receiving and processing messages for this task.
     * 
     * @param consumer The message consumer in use.
     */
    void processNext(MessageConsumer consumer) {
       
    	_hasCachedMethod = true;
        boolean continueProcessing = true;
    	
        // continue to process messages while the consumer is started
        while (continueProcessing && _trigger.isConsumerStarted() && _trigger.getState() == JMSTrigger.STATE_ACTIVE) {
            final List<Message> nextMessageList;
            
            try {
            	if(_alias.isHorizontalScalabilityEnabled()) {
            		// Gives null when nothing is cached locally, which ends the loop below.
            		nextMessageList = receiveHsCachedMessages((MessageConsumerImpl)consumer);
            		if(!_hasCachedMethod)
            			continueProcessing = false;
            	}else {
            	    // next message receive is a blocking call
            		// timeout if no message received atleast once in POLLING_INTERVAL 
            		if( _messagingLogger.isLoggable() )
            			_messagingLogger.logTrace(468, _alias.getName(), _trigger.getName(), new String[]{String.valueOf(_pooledConsumerContext.getID()), String.valueOf(POLLING_INTERVAL)});
            		
            		// Only one extra message is taken on this path, because continueProcessing is
            		// cleared right after.
            		nextMessageList = receiveMessage(consumer, POLLING_INTERVAL);
            		continueProcessing = false;
            	}
            } 
            catch (JMSException jmse) {
              	// A receive failure ends the loop; run's finally block still returns the context.
              	JournalLogger.logError(998, 134, "JMS trigger " + _trigger.getAliasName() + " failed continuous message retrieval: " + jmse);
              	return;
            }
            
            if (nextMessageList != null) {
            	processMessages(nextMessageList);
            } else {
            	// Nothing arrived, so the task stops instead of polling again.
            	break;
            }
        }
    }
    
    
    private List<Message> receiveMessage(final MessageConsumer consumer, long waitTime) throws JMSException {
		Message message;
		
		// A wait of 0, as used for cached messages, must not reach receive, where 0 means block
		// indefinitely.
		if (waitTime < 1) {
			message = consumer.receiveNoWait();
		} else {
			message = consumer.receive(waitTime);
		}
		
		if( message == null) {  // No message received for this consumer.
			
			if( _messagingLogger.isLoggable() ) {
				_messagingLogger.logTrace(470, _alias.getName(), _trigger.getName(), new String[]{String.valueOf(_pooledConsumerContext.getID()), "0", String.valueOf(_nextMessageCount)});
			}
			
			return null;
		}
		
		_messagingLogger.logInfoWithoutUUID(471, _alias.getName(), message.getJMSDestination().toString(), message.getJMSMessageID(),   _trigger.getName(), new String[] {String.valueOf(_pooledConsumerContext.getID()), String.valueOf(++_nextMessageCount)});
		
		List<Message> l = new ArrayList<Message>();
		l.add(message);
		return l;
	}
    
    
    
    private List<Message> receiveHsCachedMessages(final MessageConsumerImpl consumer) throws JMSException {
    	List<Message> nextMessages = null;
		_outstandingHsRequests = 0;
		
		try {

			if(consumer.hasMessagesCached()) { // indicate if there are cached message for this consumer present locally

				if( _messagingLogger.isLoggable() )
					_messagingLogger.logTrace(469, _alias.getName(), _trigger.getName(), new String[]{String.valueOf(_pooledConsumerContext.getID()), "NoWait"});
				
				nextMessages = receiveMessage(consumer, 0);
				
			
			} 
			
			if( _messagingLogger.isLoggable() ) {
				if( nextMessages != null && !nextMessages.isEmpty()) {
					_messagingLogger.logInfoWithoutUUID(472, _alias.getName(), nextMessages.get(0).getJMSDestination().toString(), nextMessages.get(0).getJMSMessageID(),  _trigger.getName(), new String[] {String.valueOf(_pooledConsumerContext.getID())});
				}else {
					_messagingLogger.logTrace(473, _alias.getName(), _trigger.getName(), new String[]{String.valueOf(_pooledConsumerContext.getID()), String.valueOf(_nextMessageCount)});	
				}
			}

		}catch(NoSuchMethodError umFixNotInstalled){
			// nextMessages is still null here because the failing call precedes any receive, so
			// the blocking fallback always runs.
			_hasCachedMethod = false;
			// hasMessagesCached is unavailable; fall back to a blocking receive
			if (nextMessages == null || nextMessages.size() < 1) {
				nextMessages = receiveMessage(consumer, POLLING_INTERVAL);
			}
		}
		
		return nextMessages;
	}
    
    
    private void processMessages(List<Message> messageList) {
    	if(messageList != null) {
			for(Message m : messageList) {
				// Each list entry is processed on its own whatever the batch size; lists from
				// receiveMessage hold one message.
				super.processMessages(new Message[]{m});
			}
    	}
    }
    
    public void processMessages(Message[] messages) {
    
    	if(messages != null) {
    		// With batch size 5, the up to five received messages go in one call; with batch size
    		// 1, each message is processed separately.
    		if(_trigger.getBatchSize() > 1)
    			super.processMessages(messages);
    		else {
    			for(Message m : messages) {
    				super.processMessages(new Message[]{m});
    			}
    		}
    	}
    }
    
    
}
