/*
 * Command-line demo. It builds a broker and a queue-type destination from the arguments and
 * subscribes a processor that prints each body as UTF-8. RocketMQ and RabbitMQ use their models'
 * pushSubscribe with tag "*" and a default Subscribe. Any other first argument falls through to
 * Kafka, where the callback subscribes the consumer itself and polls forever. It needs three
 * arguments: broker type, address and subject.
 */
package com.ai.aif.msgframe.example;

import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.kafka.KafkaConsumerModel;
import com.ai.aif.msgframe.consumer.mq.kafka.api.KafkaResources;
import com.ai.aif.msgframe.consumer.mq.rabbitmq.RabbitMQConsumerModel;
import com.ai.aif.msgframe.consumer.mq.rocketmq.RocketMQConsumerModel;
import com.asiainfo.msgframe.Subscribes;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;

/**
 * 示例：订阅一个主题，收到消息就打印消息体，直到进程被停止。
 * 参数：rocketmq|rabbitmq|kafka 地址 主题
 */
public class ConsumerExample {

    public static void main(String[] args) {
        String kind = args[0];
        // With fewer than three arguments this line throws an ArrayIndexOutOfBoundsException.
        String subject = args[2];
        boolean rabbit = "rabbitmq".equals(kind);
        // RabbitMQ 用 guest/guest；另两种不设用户，不走 ACL
        BrokerModel broker = new BrokerModel(args[1], rabbit ? "guest" : null, rabbit ? "guest" : null, "example");
        // Registers a consumer name on the broker by adding to its list in place.
        broker.getConsumers().add("example");
        // true makes the destination a queue for every broker type.
        DestinationInfo destination = new DestinationInfo(subject, true);
        // Returns TRUE after printing, so RocketMQ push consumption takes the message as handled.
        IConsumerProcessor[] printer = {message -> {
            System.out.println(new String(message.getBody(), StandardCharsets.UTF_8));
            return Boolean.TRUE;
        }};
        System.out.println("subscribing to " + subject + " on " + kind + " " + args[1] + ", Ctrl+C to stop");
        if ("rocketmq".equals(kind)) {
            new RocketMQConsumerModel(broker, destination).pushSubscribe("*", new Subscribes.Subscribe(), printer);
        } else if (rabbit) {
            new RabbitMQConsumerModel(broker, destination).pushSubscribe("*", new Subscribes.Subscribe(), printer);
        } else {
            // The Kafka branch works straight on the consumer and does not use the printer or the
            // Subscribe.
            KafkaResources.getInstance().startPushConsumer(new KafkaConsumerModel(broker, destination, "*"), "*", consumer -> {
                consumer.subscribe(Collections.singletonList(subject));
                // Loops forever, so the callback never returns; only stopping the process ends it.
                for (;;) {
                    for (Object record : consumer.poll(Duration.ofSeconds(1))) {
                        // The cast assumes the consumer's values come out as byte arrays.
                        System.out.println(new String((byte[]) ((ConsumerRecord<?, ?>) record).value(), StandardCharsets.UTF_8));
                    }
                }
            });
        }
    }
}
