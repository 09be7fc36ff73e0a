package com.ai.aif.msgframe.consumer;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;

/**
 * Test processor: keeps every message it gets. Created by class name it keeps them in NAMED.
 */
public class Recorder implements IConsumerProcessor {

    public static final BlockingQueue<MsgFMessage> NAMED = new LinkedBlockingQueue<MsgFMessage>();

    public final BlockingQueue<MsgFMessage> messages;

    public Recorder() {
        this(NAMED);
    }

    public Recorder(BlockingQueue<MsgFMessage> messages) {
        this.messages = messages;
    }

    @Override
    public Object process(MsgFMessage message) {
        messages.add(message);
        return Boolean.TRUE;
    }

    public static String body(MsgFMessage message) {
        return new String(message.getBody(), StandardCharsets.UTF_8);
    }

    /** Waits up to 60 s for the message with this body, dropping the others taken on the way. */
    public static MsgFMessage await(BlockingQueue<MsgFMessage> queue, String body) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            MsgFMessage message = queue.poll(500, TimeUnit.MILLISECONDS);
            if (message != null && body.equals(body(message))) {
                return message;
            }
        }
        fail("no message " + body);
        return null;
    }

    /** Sends again every half second until the queue gets anything: the subscription is live. */
    public static void sendUntilReceived(Callable<?> send, BlockingQueue<?> queue) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end) {
            send.call();
            if (queue.poll(500, TimeUnit.MILLISECONDS) != null) {
                return;
            }
        }
        fail("the subscription never received");
    }
}
