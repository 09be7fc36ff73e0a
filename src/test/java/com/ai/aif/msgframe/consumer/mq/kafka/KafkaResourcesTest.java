/*
 * Tests KafkaResources against a broker that is both broker and controller, started once for the
 * class. It listens on a plain port for most tests, a controller port, and a SASL/PLAIN port for
 * the password case. Each test makes its topics through an admin client and builds models whose
 * index, user and url choose which consumer KafkaResources returns and how it connects. A shared
 * producer feeds the records, and the tests check caching per index, group sharing, closing on
 * clear, and when SASL is used.
 */
package com.ai.aif.msgframe.consumer.mq.kafka;

import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.Recorder;
import com.ai.aif.msgframe.consumer.mq.kafka.api.KafkaResources;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.storage.Formatter;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/**
 * KafkaResources against a one-node KRaft broker started here on 127.0.0.1.
 */
public class KafkaResourcesTest {

    /**
     * One shared instance, so consumers cached by one test stay in place for the others until
     * clearConnResources runs.
     */
    private static final KafkaResources RESOURCES = KafkaResources.getInstance();

    private static KafkaProducer<String, String> producer;

    @BeforeClass
    public static void startBroker() throws Exception {
        String dir = Files.createTempDirectory("kafka").toString();
        // Formats the temporary directory as storage for node 1 under a new random cluster id;
        // metadata and data logs share that directory.
        new Formatter().setNodeId(1).setClusterId(Uuid.randomUuid().toString()).addDirectory(dir)
                .setMetadataLogDirectory(dir).setControllerListenerName("CONTROLLER").run();
        Properties props = new Properties();
        props.put("process.roles", "broker,controller");
        props.put("node.id", "1");
        // The single voter is this same node at the controller port.
        props.put("controller.quorum.voters", "1@127.0.0.1:19093");
        // 19092 is the plain port for most models, 19093 is the controller port, and 19094 is the
        // SASL port used only by the model with the punctuated password.
        props.put("listeners", "PLAINTEXT://127.0.0.1:19092,CONTROLLER://127.0.0.1:19093,SASL_PLAINTEXT://127.0.0.1:19094");
        props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT,SASL_PLAINTEXT:SASL_PLAINTEXT");
        props.put("sasl.enabled.mechanisms", "PLAIN");
        // Defines the one PLAIN user the SASL port accepts. The password holds a quote, a
        // semicolon and an equals sign, escaped for the JAAS syntax, and matches the password the
        // third model in the SASL test sends.
        props.put("listener.name.sasl_plaintext.plain.sasl.jaas.config",
                "org.apache.kafka.common.security.plain.PlainLoginModule required user_bob=\"7p@ss;=\\\"x\";");
        props.put("controller.listener.names", "CONTROLLER");
        props.put("log.dirs", dir);
        // With one broker, the group offsets topic needs a replication factor of 1; otherwise
        // consumer groups could not store offsets.
        props.put("offsets.topic.replication.factor", "1");
        // Lets the first member join its group without the usual wait, so assignments come
        // quickly.
        props.put("group.initial.rebalance.delay.ms", "0");
        new KafkaRaftServer(new KafkaConfig(props), Time.SYSTEM).startup();

        Properties producerProps = new Properties();
        producerProps.put("bootstrap.servers", "127.0.0.1:19092");
        // Producer on the plain port with string keys and values; the tests read the values back
        // as UTF-8 bytes.
        producer = new KafkaProducer<String, String>(producerProps, new StringSerializer(), new StringSerializer());
    }

    private static KafkaConsumerModel model(String subject, int index, String user) throws Exception {
        // Shorthand for the plain port, with the user name also used as the password.
        return model(subject, index, "127.0.0.1:19092", user, user);
    }

    private static KafkaConsumerModel model(String subject, int index, String url, String user, String password) throws Exception {
        // Always creates topics through the plain port, with two partitions and one replica,
        // whichever url the model uses.
        try (Admin admin = Admin.create(Collections.<String, Object>singletonMap("bootstrap.servers", "127.0.0.1:19092"))) {
            admin.createTopics(Collections.singleton(new NewTopic(subject, 2, (short) 1))).all().get();
        } catch (Exception alreadyThere) {
            // the topic of an earlier model of this subject
        }
        DestinationInfo destination = new DestinationInfo(subject, true);
        // The index lets several models of one subject map to different cached consumers.
        destination.setIndex(index);
        return new KafkaConsumerModel(new BrokerModel(url, user, password, "c1"), destination, "*");
    }

    private static String value(Object record) {
        // The cast relies on KafkaResources handing out consumers whose values are byte arrays.
        return new String((byte[]) ((ConsumerRecord<?, ?>) record).value(), StandardCharsets.UTF_8);
    }

    @Test
    public void startPushConsumerHandsOneConsumerOfTheGroupToTheCallback() throws Exception {
        // A null user keeps this consumer on plain, non-SASL connections.
        KafkaConsumerModel model = model("push", 0, null);
        final AtomicInteger calls = new AtomicInteger();
        final BlockingQueue<String> values = new LinkedBlockingQueue<String>();
        final BlockingQueue<String> groups = new LinkedBlockingQueue<String>();
        // The callback returns right after starting the poller. That thread is a daemon, so it
        // does not keep the JVM alive after the tests.
        RESOURCES.startPushConsumer(model, "*", consumer -> {
            calls.incrementAndGet();
            groups.add(consumer.groupMetadata().groupId());
            consumer.subscribe(Collections.singletonList("push"));
            Thread poller = new Thread(() -> {
                for (;;) {
                    for (Object record : consumer.poll(Duration.ofMillis(200))) {
                        values.add(value(record));
                    }
                }
            });
            poller.setDaemon(true);
            poller.start();
        });
        // The second call with the same model and tag must not run the callback again; calls
        // staying at 1 checks this.
        RESOURCES.startPushConsumer(model, "*", consumer -> calls.incrementAndGet());

        // Records sent before the partitions are assigned may never reach the consumer. Sending
        // pings until one arrives proves the subscription is live before "hello" is sent.
        Recorder.sendUntilReceived(() -> producer.send(new ProducerRecord<String, String>("push", "ping")).get(), values);
        producer.send(new ProducerRecord<String, String>("push", "hello")).get();
        while (!"hello".equals(values.take())) {
            // pings sent before the assignment
        }
        // Pins the group id KafkaResources builds for this model and tag.
        assertEquals("CONSUMER_PUSH_ALL_C1_GROUP", groups.take());
        assertEquals(1, calls.get());
    }

    @Test
    public void getConsumerKeepsOneConsumerPerIndexAndTheIndexesShareTheRecords() throws Exception {
        KafkaConsumer first = RESOURCES.getConsumer(model("shared", 0, null));
        KafkaConsumer second = RESOURCES.getConsumer(model("shared", 1, null));
        // Same subject and same index give back the cached consumer, not a new one.
        assertSame(first, RESOURCES.getConsumer(model("shared", 0, null)));
        assertNotSame(first, second);
        first.subscribe(Collections.singletonList("shared"));
        second.subscribe(Collections.singletonList("shared"));
        // Each consumer holding one of the two partitions shows that they joined one group and
        // split the topic between them.
        while (first.assignment().size() != 1 || second.assignment().size() != 1) {
            first.poll(Duration.ofMillis(100));
            second.poll(Duration.ofMillis(100));
        }
        for (KafkaConsumer consumer : new KafkaConsumer[]{first, second}) {
            // position fixes each consumer's starting offset now, so the records sent next are
            // read rather than skipped by an offset reset that happens later.
            consumer.position((TopicPartition) consumer.assignment().iterator().next());
        }
        for (int i = 0; i < 20; i++) {
            // i % 2 picks the partition: r0, r2 … r18 go to partition 0 and r1, r3 … r19 to
            // partition 1, ten each.
            producer.send(new ProducerRecord<String, String>("shared", i % 2, null, "r" + i));
        }
        producer.flush();
        Set<String> read = new HashSet<String>();
        int count = 0;
        // Polls both consumers for at most 30 s until all 20 distinct values have been seen.
        for (long end = System.currentTimeMillis() + 30000; read.size() < 20 && System.currentTimeMillis() < end; ) {
            for (KafkaConsumer consumer : new KafkaConsumer[]{first, second}) {
                for (Object record : consumer.poll(Duration.ofMillis(100))) {
                    read.add(value(record));
                    count++;
                }
            }
        }
        // 20 distinct values means every record was read. A count of 20 as well means none was
        // read twice, so the two indexes split the records rather than each reading all of them.
        assertEquals(20, read.size());
        assertEquals(20, count);
    }

    @Test
    public void clearConnResourcesClosesTheConsumersAndTheNextCallCreatesAnother() throws Exception {
        KafkaConsumer consumer = RESOURCES.getConsumer(model("clear", 0, null));
        // Closes the cached consumers and empties the cache, so the next getConsumer for the same
        // model builds a new one.
        RESOURCES.clearConnResources();
        assertNotSame(consumer, RESOURCES.getConsumer(model("clear", 0, null)));
        try {
            // KafkaConsumer throws IllegalStateException once it is closed, which proves the clear
            // really closed the old consumer.
            consumer.poll(Duration.ofMillis(10));
            fail("the cleared consumer is still open");
        } catch (IllegalStateException closed) {
            // closed by clearConnResources
        }
    }

    @Test
    public void onlyCredentialsOtherThanAdminTurnSaslOn() throws Exception {
        // The user admin, with admin as its password, still reaches the plain port, so those
        // credentials leave SASL off.
        KafkaConsumer admin = RESOURCES.getConsumer(model("sasl", 0, "admin"));
        assertFalse(admin.partitionsFor("sasl", Duration.ofSeconds(10)).isEmpty());
        try {
            // Any other user turns SASL/PLAIN on, and the plain port refuses it with a
            // KafkaException.
            RESOURCES.getConsumer(model("sasl", 1, "alice")).partitionsFor("sasl", Duration.ofSeconds(5));
            fail("a SASL consumer read from the plain broker");
        } catch (KafkaException refused) {
            // SASL/PLAIN against a PLAINTEXT listener
        }
        // a password with punctuation, on the SASL listener
        KafkaConsumerModel bob = model("sasl", 2, "127.0.0.1:19094", "bob", "7p@ss;=\"x");
        // Reading partition metadata on port 19094 shows that the password with quote, semicolon
        // and equals sign reaches the broker correctly, for getConsumer and for startPushConsumer
        // alike.
        assertFalse(RESOURCES.getConsumer(bob).partitionsFor("sasl", Duration.ofSeconds(10)).isEmpty());
        RESOURCES.startPushConsumer(bob, "*", consumer -> assertFalse(consumer.partitionsFor("sasl", Duration.ofSeconds(10)).isEmpty()));
    }
}
