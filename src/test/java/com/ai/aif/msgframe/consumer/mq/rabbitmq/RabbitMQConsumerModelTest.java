/*
 * Tests the RabbitMQ consumer model against the local server with the guest account. One publisher
 * channel, opened through RabbitMQResources, publishes to a direct exchange named after each
 * subject. Processors built from class names record into the static Recorder.NAMED queue, and
 * processors passed as instances record into queues the tests own. The tests cover push and pull
 * delivery, which processors win when both are set, connection sharing and login, and topic
 * destinations.
 */
package com.ai.aif.msgframe.consumer.mq.rabbitmq;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.Recorder;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.rabbitmq.api.RabbitMQResources;
import com.asiainfo.msgframe.Subscribes;
import com.rabbitmq.client.AuthenticationFailureException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.ai.aif.msgframe.consumer.Recorder.await;
import static com.ai.aif.msgframe.consumer.Recorder.sendUntilReceived;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The RabbitMQ jobs against the server on 127.0.0.1:5672 (guest/guest), which .ci/run starts.
 */
public class RabbitMQConsumerModelTest {

    /**
     * Shared by all tests; it comes from the same cached connection that the guest models use.
     */
    private static Channel publisher;

    @BeforeClass
    public static void connect() throws Exception {
        // "publisher" is only a destination name; any guest model on this url yields the same
        // connection.
        publisher = RabbitMQResources.getInstance().getConnection(model("publisher", true)).createChannel();
    }

    private static RabbitMQConsumerModel model(String subject, boolean queueType) {
        return new RabbitMQConsumerModel(new BrokerModel("127.0.0.1:5672", "guest", "guest", "c1"),
                new DestinationInfo(subject, queueType));
    }

    private static Object publish(String subject, String body) throws Exception {
        // the pull task declares the exchange on its own thread, maybe later than this
        publisher.exchangeDeclare("ipuExchange" + subject, "direct", true);
        publisher.basicPublish("ipuExchange" + subject, "ipuRoutingKey" + subject, null, body.getBytes(StandardCharsets.UTF_8));
        // Returns null so publish can serve as a Callable for sendUntilReceived.
        return null;
    }

    @Test
    public void pushDeliversEveryMessageToProcessorsAndNamedClasses() throws Exception {
        BlockingQueue<MsgFMessage> received = new LinkedBlockingQueue<MsgFMessage>();
        model("push_obj", true).pushSubscribe("*", new Subscribes.Subscribe(), new IConsumerProcessor[]{new Recorder(received)});
        // Recorder is created from its class name through the no-argument constructor, so these
        // messages land in Recorder.NAMED.
        model("push_names", true).pushSubscribe("*", new Subscribes.Subscribe(), new String[]{Recorder.class.getName()});
        for (int i = 0; i < 3; i++) {
            publish("push_obj", "object " + i);
            publish("push_names", "name " + i);
        }
        // await drops messages with other bodies while it waits. Waiting for "object 0" and then
        // "object 1" therefore also needs them to arrive in the order they were published.
        for (int i = 0; i < 3; i++) {
            await(received, "object " + i);
            await(Recorder.NAMED, "name " + i);
        }
    }

    @Test
    public void pullFetchesWithProcessorsOrNamedClassesAndProcessorsWinWhenBothAreSet() throws Exception {
        BlockingQueue<MsgFMessage> received = new LinkedBlockingQueue<MsgFMessage>();
        model("pull_obj", true).pullSubscribe("*", new Subscribes.Subscribe(), new IConsumerProcessor[]{new Recorder(received)});
        // The pull thread declares its exchange and queue on its own schedule. Pings until one
        // arrives show that the pull task is fetching before the real message is sent.
        sendUntilReceived(() -> publish("pull_obj", "ping"), received);
        publish("pull_obj", "pulled");
        await(received, "pulled");

        model("pull_names", true).pullSubscribe("*", new Subscribes.Subscribe(), new String[]{Recorder.class.getName()});
        // NAMED may still hold messages from other tests; await skips them.
        sendUntilReceived(() -> publish("pull_names", "ping"), Recorder.NAMED);
        publish("pull_names", "pulled by name");
        await(Recorder.NAMED, "pulled by name");

        RabbitMQConsumerModel both = model("pull_both", true);
        // Built by hand, with its own channel, so that both processor instances and class names
        // can be set before start.
        RabbitMQPullConsumerScheduleService service = new RabbitMQPullConsumerScheduleService(
                RabbitMQResources.getInstance().getConnection(both).createChannel(), both, "*", new Subscribes.Subscribe());
        BlockingQueue<MsgFMessage> objects = new LinkedBlockingQueue<MsgFMessage>();
        service.setConsumerProcessor(new IConsumerProcessor[]{new Recorder(objects)});
        service.setSubclass(new String[]{Recorder.class.getName()});
        // Emptied just before start, so the check below only sees what this service delivers.
        Recorder.NAMED.clear();
        service.start();
        sendUntilReceived(() -> publish("pull_both", "ping"), objects);
        publish("pull_both", "to objects");
        await(objects, "to objects");
        // NAMED staying empty while the instance got the message shows that the instances are used
        // and the class names ignored.
        assertTrue(Recorder.NAMED.isEmpty());
    }

    @Test
    public void oneConnectionPerBrokerMadeWithItsUserAndPassword() throws Exception {
        Connection connection = RabbitMQResources.getInstance().getConnection(model("a", true));
        // A different destination and a topic type on the same url and user still give the very
        // same connection.
        assertSame(connection, RabbitMQResources.getInstance().getConnection(model("b", false)));
        assertTrue(connection.isOpen());
        try {
            // A different user makes a different key, so a new login is tried and the server
            // refuses it; nothing is cached for that key.
            RabbitMQResources.getInstance().getConnection(new RabbitMQConsumerModel(
                    new BrokerModel("127.0.0.1:5672", "nobody", "wrong", "c1"), new DestinationInfo("a", true)));
            throw new AssertionError("connected with a wrong password");
        } catch (AuthenticationFailureException refused) {
            // the broker's user and password are the ones sent
        }
    }

    @Test
    public void topicDestinationDeclaresItsFanoutExchangeAndStillReceives() throws Exception {
        BlockingQueue<MsgFMessage> received = new LinkedBlockingQueue<MsgFMessage>();
        RabbitMQConsumerModel model = model("topic_subject", false);
        // A null Subscribe is accepted on this push path.
        model.pushSubscribe("*", null, new IConsumerProcessor[]{new Recorder(received)});
        // A passive declare fails if no exchange by that name exists, so this checks that
        // subscribing created it.
        publisher.exchangeDeclarePassive(model.getRealQueue());
        // The message goes through the direct exchange that publish declares and still reaches the
        // topic subscriber.
        publish("topic_subject", "on the direct exchange");
        await(received, "on the direct exchange");
    }
}
