/*
 * Tests JMSTrigger and ContinuousConsumer against an in-memory ActiveMQ broker, with one shared
 * producer session that sends text messages. Each test registers a service that records the
 * messages of every call in calls, can be held on the blockService latch, and throws once when
 * failService is set. The tests then compare the recorded bodies with what was sent, and check the
 * thread-pool task count, the context-pool sizes and the redelivered flags.
 */
package com.wm.app.b2b.server.jms.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pcbsys.nirvana.nJMS.MessageConsumerImpl;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JMSTriggerTest {

  /**
   * The broker runs in this JVM without persistence, and the zero initial redelivery delay lets a
   * recovered message come back at once, which the failure and suspend tests need.
   */
  static final ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(
      "vm://triggers?broker.persistent=false&broker.useJmx=false&jms.redeliveryPolicy.initialRedeliveryDelay=0");
  /** Consumers of this factory only fetch when they receive, so no context holds another's message. */
  static final ActiveMQConnectionFactory pullFactory = new ActiveMQConnectionFactory("vm://triggers?jms.prefetchPolicy.queuePrefetch=0");
  static Connection producerConnection;
  static Session producerSession;

  /**
   * Guarded by its own monitor: the service adds to it and notifies under that lock, and
   * awaitMessages waits on it.
   */
  final List<Message[]> calls = new ArrayList<>();
  /**
   * A count of 0 lets the service return at once; a test swaps in a latch of 1 to hold every call
   * until countDown.
   */
  volatile CountDownLatch blockService = new CountDownLatch(0);
  /**
   * The first failing call clears this flag, so only one call throws and the redelivered message
   * then succeeds.
   */
  volatile boolean failService;

  @BeforeAll
  static void connect() throws JMSException {
    producerConnection = factory.createConnection();
    producerSession = producerConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
  }

  @AfterAll
  static void disconnect() throws JMSException {
    producerConnection.close();
  }

  /**
   * Synchronized because the suspend test sends from a second thread while the main thread may
   * also send on the same session.
   */
  static synchronized void send(String queue, String... bodies) throws JMSException {
    for (String body : bodies)
      producerSession.createProducer(producerSession.createQueue(queue)).send(producerSession.createTextMessage(body));
  }

  /** A trigger on the queue of its name, whose service records the messages of each call. */
  JMSTrigger trigger(ConnectionAlias alias, String queue) {
    Service.register(queue, in -> {
      // Both shapes are stored as arrays, so awaitMessages counts batch and single calls alike.
      Message[] messages = in.containsKey("JMSMessages") ? (Message[]) in.get("JMSMessages") : new Message[] { (Message) in.get("JMSMessage") };
      synchronized (calls) { calls.add(messages); calls.notifyAll(); }
      try { blockService.await(); } catch (InterruptedException ignored) {}
      if (failService) {
        failService = false;
        throw new IllegalStateException("service failed");
      }
      return in;
    });
    // The queue's name serves as the trigger name, the service name and the only destination.
    return new JMSTrigger(queue, alias, queue, queue);
  }

  static ConnectionAlias alias(String name, boolean nirvana, boolean horizontalScalability) {
    return new ConnectionAlias(name, factory, nirvana, horizontalScalability);
  }

  static ContinuousConsumer consumer(ConnectionAlias alias, JMSTrigger trigger) throws Exception {
    return new ContinuousConsumer(alias, trigger, new ControlledConsumerThreadPool("test"), new ConsumerContextFactory(alias, trigger), 0);
  }

  /** Waits until the service has had the given number of messages; gives the bodies of each call. */
  List<List<String>> awaitMessages(int count) throws Exception {
    // After ten seconds it returns whatever has arrived, so a lost message fails an assertion and
    // does not hang the test.
    long end = System.currentTimeMillis() + 10000;
    synchronized (calls) {
      while (calls.stream().mapToInt(call -> call.length).sum() < count && System.currentTimeMillis() < end)
        calls.wait(100);
      List<List<String>> bodies = new ArrayList<>();
      for (Message[] call : calls) {
        List<String> callBodies = new ArrayList<>();
        for (Message message : call)
          callBodies.add(((TextMessage) message).getText());
        bodies.add(callBodies);
      }
      return bodies;
    }
  }

  /** Starts suspended, so the messages wait in the prefetch cache of the consumer it opened. */
  static void startAndPrefetch(JMSTrigger trigger, String queue, String... bodies) throws Exception {
    trigger.suspend();
    trigger.start();
    // The first sleep lets the consumer open its context before the sends, and the second lets the
    // broker deliver them before resume.
    Thread.sleep(200);
    send(queue, bodies);
    Thread.sleep(200);
    trigger.resume();
  }

  static List<String> flat(List<List<String>> calls) {
    return calls.stream().flatMap(List::stream).collect(Collectors.toList());
  }

  @Test
  void startedTriggerRunsItsServiceOncePerMessage() throws Exception {
    JMSTrigger trigger = trigger(alias("single", false, false), "single");
    trigger.start();
    send("single", "a", "b", "c");
    // The batch size defaults to 1, so each message is its own call, in send order.
    assertEquals(List.of(List.of("a"), List.of("b"), List.of("c")), awaitMessages(3));
    trigger.stop();
    assertFalse(trigger.isConsumerStarted());
  }

  @Test
  void messagesComeAgainWhenTheServiceFails() throws Exception {
    JMSTrigger trigger = trigger(alias("failing", false, false), "failing");
    failService = true;
    trigger.start();
    send("failing", "f");
    // The first call throws, so the session is recovered and the same body arrives a second time.
    assertEquals(List.of(List.of("f"), List.of("f")), awaitMessages(2));
    trigger.stop();
    assertTrue(calls.get(1)[0].getJMSRedelivered());
  }

  @Test
  void batchTriggerGetsUpToBatchSizeMessagesInOneCall() throws Exception {
    JMSTrigger trigger = trigger(alias("batch", false, false), "batch");
    trigger.setBatchSize(3);
    startAndPrefetch(trigger, "batch", "1", "2", "3", "4", "5");
    List<List<String>> bodies = awaitMessages(5);
    trigger.stop();
    assertEquals(List.of("1", "2", "3", "4", "5"), flat(bodies));
    assertTrue(bodies.stream().allMatch(call -> call.size() <= 3));
    // All five were prefetched before resume, so the first receive fills a whole batch of 3, and
    // the other two follow in smaller calls.
    assertEquals(3, bodies.get(0).size());
  }

  @Test
  void umAliasWithPrefetchFetchesSeveralMessagesInOneReceive() throws Exception {
    ConnectionAlias alias = alias("um", true, false);
    JMSTrigger trigger = trigger(alias, "um");
    trigger.setPrefetchSize(4);
    startAndPrefetch(trigger, "um", "1", "2", "3", "4");
    List<List<String>> bodies = awaitMessages(4);
    trigger.stop();
    assertEquals(List.of(List.of("1"), List.of("2"), List.of("3"), List.of("4")), bodies);
    // Only one runTarget call was made, so a single task handled all four prefetched messages.
    assertEquals(1, trigger._threadPool._targetCount.get());
    assertInstanceOf(MessageConsumerImpl.class, alias.createSession().createConsumer(producerSession.createQueue("um")));
  }

  @Test
  void continuousTaskKeepsReceivingOnItsContext() throws Exception {
    JMSTrigger trigger = trigger(alias("hs", true, true), "hs");
    send("hs", "1");
    blockService = new CountDownLatch(1);
    // Message 1 is already waiting, and the latch holds its task inside the service while 2 to 4
    // are sent.
    trigger.start();
    awaitMessages(1);
    send("hs", "2", "3", "4");
    Thread.sleep(200);
    blockService.countDown();
    assertEquals(List.of("1", "2", "3", "4"), flat(awaitMessages(4)));
    trigger.stop();
    // Messages 2 to 4 went through the same task, which kept receiving on its context after the
    // latch opened.
    assertEquals(1, trigger._threadPool._targetCount.get());
  }

  @Test
  void messagesReceivedWhileSuspendedAreRecoveredAndComeAgainAfterResume() throws Exception {
    ConnectionAlias alias = alias("suspend", false, false);
    JMSTrigger trigger = trigger(alias, "suspend");
    trigger.setRedeliveryFailureAction(1);
    // The consumer is driven directly on this thread, while a second thread suspends the trigger
    // after 100 ms and then sends s.
    ContinuousConsumer consumer = consumer(alias, trigger);
    new Thread(() -> {
      try { Thread.sleep(100); trigger.suspend(); send("suspend", "s"); } catch (Exception e) { throw new RuntimeException(e); }
    }).start();
    consumer.receiveMessages();
    // The receive that got s while suspended recovered it and returned its context to the pool.
    assertEquals(0, consumer._sessionPool.usedCount());
    consumer.receiveMessages();
    // A receive while suspended calls no service; awaitMessages(0) returns at once with what was
    // recorded.
    assertTrue(awaitMessages(0).isEmpty());
    trigger.resume();
    consumer.receiveMessages();
    assertEquals(List.of(List.of("s")), awaitMessages(1));
    // After resume the recovered s arrives, flagged as redelivered.
    assertTrue(calls.get(0)[0].getJMSRedelivered());
  }

  @Test
  void throttleResizesThePoolAndStopDestroysTheConsumer() throws Exception {
    // With a prefetch of 0 a context fetches only when it receives, so the two messages go to two
    // contexts held by two threads.
    JMSTrigger trigger = trigger(new ConnectionAlias("throttle", pullFactory, false, false), "throttle");
    trigger.setMaxThreads(2);
    blockService = new CountDownLatch(1);
    trigger.start();
    send("throttle", "1", "2");
    awaitMessages(2);
    Thread.sleep(100);
    assertEquals(2, trigger.getCurrentThreadCount());
    assertEquals(2, trigger._consumer._sessionPool.getMaxSize());
    trigger.setMaxThreads(4);
    // setMaxThreads notifies the started consumer, and the pool maximum grows at once.
    assertEquals(4, trigger._consumer._sessionPool.getMaxSize());
    blockService.countDown();
    trigger.stop();
    // The consumer object remains after stop, but it reports -1 and has dropped its pool.
    assertEquals(-1, trigger.getCurrentThreadCount());
    assertNull(trigger._consumer._sessionPool);
  }

  @Test
  void badSessionReleasesThePoolAndOtherErrorsAreRethrown() throws Exception {
    ConnectionAlias alias = alias("bad", false, false);
    JMSTrigger trigger = trigger(alias, "bad");
    ContinuousConsumer consumer = consumer(alias, trigger);
    PooledConsumerContext context = consumer._sessionPool.allocate();
    context.getConsumerContext().getSession().close();
    // The closed session goes back without a recover, so the next receive meets a bad session.
    context.poolReturn(false);
    consumer.receiveMessages();
    assertEquals(0, consumer._sessionPool.usedCount());
    PooledConsumerContext fresh = consumer._sessionPool.allocate();
    // IDs come from a counter, so 2 shows that context 1 was closed and a new one was opened.
    assertEquals(2, fresh.getID());
    fresh.poolReturn(false);
    // A trigger with no destinations makes receiveMessages throw, and its context still goes back
    // to the pool.
    ContinuousConsumer noQueues = consumer(alias, new JMSTrigger("none", alias, "bad"));
    assertThrows(JMSSubsystemException.class, noQueues::receiveMessages);
    assertEquals(0, noQueues._sessionPool.usedCount());

    consumer._threadPool.shutdown();
    send("bad", "x");
    // The executor is shut down, so handing the task over is rejected, and the context still
    // returns to the pool.
    Exception error = assertThrows(Exception.class, consumer::receiveMessages);
    assertInstanceOf(RejectedExecutionException.class, error.getCause());
    assertEquals(0, consumer._sessionPool.usedCount());
    consumer._threadPool = new ControlledConsumerThreadPool("again");
    consumer.receiveMessages();
    // With a new thread pool, x is still delivered, so the failed hand-over did not lose it.
    assertEquals(List.of(List.of("x")), awaitMessages(1));
  }
}
