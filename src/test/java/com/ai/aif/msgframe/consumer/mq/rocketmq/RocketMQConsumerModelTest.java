/*
 * Integration tests that start a RocketMQ name server and broker in this JVM and check how
 * RocketMQConsumerModel subscribes, delivers, redelivers and shuts down against them. startBroker
 * runs once before any test and leaves the static name server, broker and producer running for
 * every test. Each test first creates its topics on the broker and registers them with the name
 * server. It then builds models for a subject and subscribes in push or pull mode, sends on queue
 * 0 and waits on the queues that the processors fill. Services held by the RESOURCES singleton are
 * keyed per model and outlive a test, so each test uses its own subjects, and one test empties
 * them with clearConnResources.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.Recorder;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.rocketmq.api.RocketMQResources;
import com.asiainfo.msgframe.Subscribes;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.MQAdmin;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.common.topic.TopicValidator;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.ai.aif.msgframe.consumer.Recorder.await;
import static com.ai.aif.msgframe.consumer.Recorder.body;
import static com.ai.aif.msgframe.consumer.Recorder.sendUntilReceived;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The RocketMQ jobs against a name server and a broker started here on 127.0.0.1.
 */
public class RocketMQConsumerModelTest {

    /**
     * The same singleton the models use, so tests can inspect the keyed services the subscriptions
     * started.
     */
    private static final RocketMQResources RESOURCES = RocketMQResources.getInstance();

    /**
     * Started in startBroker; nothing here shuts them down, so they serve every test in the class.
     */
    private static NamesrvController namesrv;

    private static BrokerController broker;

    private static DefaultMQProducer producer;

    @BeforeClass
    public static void startBroker() throws Exception {
        // pull consumers rebalance every second instead of every 20 s
        System.setProperty("rocketmq.client.rebalance.waitInterval", "1000");
        // A fresh temporary store means each run starts without old topics, offsets or messages.
        String store = Files.createTempDirectory("rocketmq").toString();
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(store + "/kvConfig.json");
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(19876);
        namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        assertTrue(namesrv.initialize());
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr("127.0.0.1:19876");
        brokerConfig.setBrokerIP1("127.0.0.1");
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(20911);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(store);
        storeConfig.setStorePathCommitLog(store + "/commitlog");
        // Commit log files of 16 × 1024 × 1024 = 16777216 bytes keep the temporary store small.
        storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        storeConfig.setHaListenPort(20912);
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        assertTrue(broker.initialize());
        broker.start();

        producer = new DefaultMQProducer("test_producer");
        producer.setNamesrvAddr("127.0.0.1:19876");
        producer.start();
    }

    /** A topic and its push group's retry topic on the broker, registered with the name server now. */
    private static void createTopics(String subject, int queues) {
        // Permission 6 is read plus write. The retry topic is named "%RETRY%" plus the push group,
        // for example "%RETRY%CONSUMER_PUSH_OBJ_ALL_C1_GROUP", and has one queue.
        // registerBrokerAll publishes both topics at once, so consumers find routes without
        // waiting for the broker's periodic registration.
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(subject, queues, queues, 6));
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig("%RETRY%" + group(subject), 1, 1, 6));
        broker.registerBrokerAll(true, false, true);
    }

    /**
     * Expected consumer group for a "*" subscription, for example "pull_obj" gives
     * "CONSUMER_PULL_OBJ_ALL_C1_GROUP". The tests compare it with the groups the broker reports,
     * so it must match the name the model builds.
     */
    private static String group(String subject) {
        return "CONSUMER_" + subject.toUpperCase() + "_ALL_C1_GROUP";
    }

    /**
     * Two consumers, c1 and c2, are listed. The pull test expects the topic to end up with one
     * read queue per consumer. Calls with the same subject give models that resolve to the same
     * keyed services.
     */
    private static RocketMQConsumerModel model(String subject, boolean order) {
        BrokerModel brokerModel = new BrokerModel("127.0.0.1:19876", null, null, "c1");
        brokerModel.getConsumers().add("c1");
        brokerModel.getConsumers().add("c2");
        DestinationInfo destination = new DestinationInfo(subject, true);
        destination.getModel().getCfg().setOrder(order);
        return new RocketMQConsumerModel(brokerModel, destination);
    }

    /**
     * The reconsume period level travels as a user property only when it is given. The returned
     * send result is not used by the callers.
     */
    private static Object send(String subject, String body, String reconsumePeriodLevel) throws Exception {
        Message message = new Message(subject, body.getBytes(StandardCharsets.UTF_8));
        if (reconsumePeriodLevel != null) {
            message.putUserProperty(MessageCovertUtil.RECONSUME_PERIOD_LEVEL, reconsumePeriodLevel);
        }
        // queue 0: the one queue the consumers know of from the start
        return producer.send(message, new MessageQueue(subject, broker.getBrokerConfig().getBrokerName(), 0));
    }

    @Test
    public void pushWithProcessorsDeliversBodiesAndRedeliversWhenAProcessorAnswersFalseOrThrows() throws Exception {
        createTopics("push_obj", 1);
        // The first "again" delivery answers false and the second answers true, so agains ends at
        // 2 and "again" is queued twice. The first "boom" throws before it is queued, so "boom"
        // reaches the queue only on its second delivery.
        final BlockingQueue<MsgFMessage> received = new LinkedBlockingQueue<MsgFMessage>();
        final AtomicInteger agains = new AtomicInteger();
        final AtomicInteger booms = new AtomicInteger();
        IConsumerProcessor processor = new IConsumerProcessor() {
            @Override
            public Object process(MsgFMessage message) {
                if (body(message).equals("boom") && booms.incrementAndGet() == 1) {
                    throw new IllegalStateException("boom");
                }
                boolean sendBack = body(message).equals("again") && agains.incrementAndGet() == 1;
                received.add(message);
                return !sendBack;
            }
        };
        model("push_obj", false).pushSubscribe("*", new Subscribes.Subscribe(), new IConsumerProcessor[]{processor});
        // Pings are resent until one arrives, so later sends happen only after the push consumer
        // is really receiving.
        sendUntilReceived(() -> send("push_obj", "ping", null), received);

        send("push_obj", "first", null);
        send("push_obj", "again", "1");
        await(received, "first");
        await(received, "again");
        // the false answer sends the message back; level 1 brings it again after 1 s
        await(received, "again");
        assertEquals(2, agains.get());
        // so does a processor that throws
        send("push_obj", "boom", "1");
        await(received, "boom");
        assertEquals(2, booms.get());
    }

    @Test
    public void pushWithClassNamesSendsBackUnprocessedOnlyTheMessageWithAnUnreadableReconsumeLevel() throws Exception {
        createTopics("push_names", 1);
        // The processor is named by class; its instances put what they receive on the shared
        // Recorder.NAMED queue.
        model("push_names", false).pushSubscribe("*", new Subscribes.Subscribe(), new String[]{Recorder.class.getName()});
        sendUntilReceived(() -> send("push_names", "ping", null), Recorder.NAMED);

        send("push_names", "unreadable", "x");
        send("push_names", "after", null);
        List<String> bodies = new ArrayList<String>();
        // Drains until five seconds pass with nothing new, so a redelivery of "unreadable" would
        // have time to show up.
        for (MsgFMessage message; (message = Recorder.NAMED.poll(5, TimeUnit.SECONDS)) != null; ) {
            bodies.add(body(message));
        }
        assertTrue(bodies.contains("after"));
        assertFalse(bodies.contains("unreadable"));
        // sent back with the broker's own first delay, level 3: a message on that level's queue
        assertEquals(1, broker.getMessageStore().getMaxOffsetInQueue(TopicValidator.RMQ_SYS_SCHEDULE_TOPIC, 2));
    }

    @Test
    public void orderedPushKeepsTheQueueOrderAndSetsTheTopicHeader() throws Exception {
        createTopics("push_order", 1);
        model("push_order", true).pushSubscribe("*", new Subscribes.Subscribe(), new String[]{Recorder.class.getName()});
        sendUntilReceived(() -> send("push_order", "ping", null), Recorder.NAMED);

        // All ten messages go to queue 0, so the expected order is the send order, m0 to m9.
        for (int i = 0; i < 10; i++) {
            send("push_order", "m" + i, null);
        }
        MsgFMessage first = await(Recorder.NAMED, "m0");
        assertEquals("push_order", first.getHeaderAttribute("topic"));
        for (int i = 1; i < 10; i++) {
            assertEquals("m" + i, body(Recorder.NAMED.poll(30, TimeUnit.SECONDS)));
        }
    }

    @Test
    public void pullStartsOneServicePerKeyAndCreatesTheTopicWithAQueuePerConsumer() throws Exception {
        createTopics("pull_obj", 1);
        Subscribes.Subscribe scribe = new Subscribes.Subscribe();
        BlockingQueue<MsgFMessage> received = new LinkedBlockingQueue<MsgFMessage>();
        BlockingQueue<MsgFMessage> second = new LinkedBlockingQueue<MsgFMessage>();
        // Both calls share one model key. Only the first starts a service, which is why second
        // stays empty and the group has one client.
        model("pull_obj", false).pullSubscribe("*", scribe, new IConsumerProcessor[]{new Recorder(received)});
        model("pull_obj", false).pullSubscribe("*", scribe, new IConsumerProcessor[]{new Recorder(second)});

        send("pull_obj", "pulled", null);
        assertEquals("pull_obj", await(received, "pulled").getHeaderAttribute("topic"));
        // The topic was created with one queue. Two read queues afterwards show the subscription
        // resized it to one per consumer.
        assertEquals(2, broker.getTopicConfigManager().selectTopicConfig("pull_obj").getReadQueueNums());
        assertEquals(1, broker.getConsumerManager().getConsumerGroupInfo(group("pull_obj")).getAllClientId().size());
        assertTrue(second.isEmpty());

        // Subscribes before the topic exists; the message sent after createTopics must still be
        // pulled.
        model("pull_names", false).pullSubscribe("*", scribe, new String[]{Recorder.class.getName()});
        createTopics("pull_names", 1);
        send("pull_names", "pulled by name", null);
        assertEquals("pull_names", await(Recorder.NAMED, "pulled by name").getHeaderAttribute("topic"));
    }

    @Test
    public void aSubscriptionThatCannotStartThrowsEachTime() throws Exception {
        // "." is not allowed in a consumer group name
        for (int i = 0; i < 2; i++) {
            try {
                model("order.created", false).pullSubscribe("*", new Subscribes.Subscribe(), new String[0]);
                throw new AssertionError("the pull subscription started");
            } catch (IllegalStateException refused) {
                // thrown each time: the failed service is not kept
            }
        }
    }

    @Test
    public void receiveAdminIsStartedOncePerModelKey() throws Exception {
        // Same subject yields the same admin, another subject a different one. The admin is a
        // producer already in the RUNNING state.
        MQAdmin admin = RESOURCES.getReceiveMQAdmin(model("receive", false));
        assertSame(admin, RESOURCES.getReceiveMQAdmin(model("receive", false)));
        assertNotSame(admin, RESOURCES.getReceiveMQAdmin(model("receive_other", false)));
        assertEquals(ServiceState.RUNNING, ((DefaultMQProducer) admin).getDefaultMQProducerImpl().getServiceState());
    }

    @Test
    public void clearConnResourcesShutsConsumersDownAndLetsTheKeyStartAgain() throws Exception {
        createTopics("clear", 1);
        BlockingQueue<MsgFMessage> before = new LinkedBlockingQueue<MsgFMessage>();
        // A push on "*" and a pull on "tag" on one subject. The expected group names show the tag
        // expression becomes part of the group, with "*" written as ALL.
        model("clear", false).pushSubscribe("*", null, new IConsumerProcessor[]{new Recorder(before)});
        model("clear", false).pullSubscribe("tag", new Subscribes.Subscribe(), new IConsumerProcessor[]{new Recorder(before)});
        sendUntilReceived(() -> send("clear", "ping", null), before);

        // Both groups disappearing from the broker shows every consumer was shut down, not just
        // forgotten locally.
        assertTrue(RESOURCES.clearConnResources());
        assertNull(broker.getConsumerManager().getConsumerGroupInfo(group("clear")));
        assertNull(broker.getConsumerManager().getConsumerGroupInfo("CONSUMER_CLEAR_TAG_C1_GROUP"));

        BlockingQueue<MsgFMessage> after = new LinkedBlockingQueue<MsgFMessage>();
        // The same key subscribes again after clearing, and the new consumer must receive on its
        // own queue.
        model("clear", false).pushSubscribe("*", null, new IConsumerProcessor[]{new Recorder(after)});
        sendUntilReceived(() -> send("clear", "ping", null), after);
    }
}
