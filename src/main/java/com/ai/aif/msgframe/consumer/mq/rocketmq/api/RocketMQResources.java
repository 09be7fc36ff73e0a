/*
 * Keeps one shared registry of started RocketMQ clients, so each distinct consumer or receive key
 * gets a single client for the life of the process. Callers get the instance through getInstance
 * and then ask it to start a push consumer, start a pull consumer, or fetch a receive-side admin
 * client. Each request builds a key from the model; the first request for a key creates,
 * configures and starts the client, and later requests with that key reuse or skip it.
 * clearConnResources shuts down and forgets the push and pull consumers so later start calls build
 * fresh ones.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq.api;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.consumer.mq.ISubscribeCallBack;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.ai.aif.msgframe.consumer.mq.rocketmq.RocketMQConsumerModel;
import com.ai.aif.msgframe.consumer.mq.rocketmq.RocketMQPullConsumerScheduleService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.client.MQAdmin;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.rebalance.AllocateMessageQueueAveragely;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.apache.rocketmq.remoting.RPCHook;
import org.jsoup.helper.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQResources {
    private static final Logger log = LoggerFactory.getLogger(RocketMQResources.class);
    /**
     * Each map is checked without a lock first, then again inside a lock on the map itself, so two
     * threads racing on one new key create only one client.
     */
    private volatile Map<String, PullConsumerScheduleService> PULL_CONSUMER_MAP = new ConcurrentHashMap<String, PullConsumerScheduleService>();
    private volatile Map<String, DefaultMQPushConsumer> PUSH_CONSUMER_MAP = new ConcurrentHashMap<String, DefaultMQPushConsumer>();
    /**
     * Holds the started producers handed out as MQAdmin; the key doubles as the producer group
     * name.
     */
    private volatile Map<String, MQAdmin> RECEIVE_CONSUMER_MAP = new ConcurrentHashMap<String, MQAdmin>();

    /**
     * The holder class is first loaded here, and the JVM runs its initializer once, so the
     * instance is built lazily without explicit locking.
     */
    public final static RocketMQResources getInstance() {
        return LazyHolder.INSTANCE;
    }

    public MQAdmin getReceiveMQAdmin(RocketMQConsumerModel m) throws MQClientException {
        // The "_receive" suffix keeps these producer groups apart from any other group built from
        // the same unique key.
        String key = m.generationUniqueKey() + "_receive";
        if (!RECEIVE_CONSUMER_MAP.containsKey(key)) {
            synchronized (RECEIVE_CONSUMER_MAP) {
                if (!RECEIVE_CONSUMER_MAP.containsKey(key)) {
                    DefaultMQProducer producer;
                    // The ACL hook is used only when both user and password are non-blank and
                    // neither is "admin" in any case; a user of "Admin" therefore connects without
                    // credentials.
                    if (StringUtil.isBlank(m.getUser()) ||
                            StringUtil.isBlank(m.getPassword()) || "admin".equalsIgnoreCase(m.getUser())
                            || "admin".equalsIgnoreCase(m.getPassword())) {
                        producer = new DefaultMQProducer(key);

                    } else {
                        producer = new DefaultMQProducer(key, getAclRPCHook(m.getUser(), m.getPassword()));
                    }
                    producer.setNamesrvAddr(m.getUrl());
                    log.info("创建receive DefaultMQProducer  :" + producer.getProducerGroup());
                    // start() runs before put, so if it throws MQClientException nothing is stored
                    // and the next call tries again.
                    producer.start();
                    RECEIVE_CONSUMER_MAP.put(key, producer);
                }
            }
        }
        // Read outside the lock; once a key is present it is never removed by this class, so the
        // value is non-null here.
        return RECEIVE_CONSUMER_MAP.get(key);
    }

    /**
     * 开始启动consumer
     */
    @SuppressWarnings("unchecked")
    public void startPushConsumer(RocketMQConsumerModel m, String subNames, ISubscribeCallBack<DefaultMQPushConsumer> callBack) {
        // For subject "order", subNames "*" and cluster "c1", the key is
        // "CONSUMER_ORDER_ALL_C1_GROUP"; it is used as both the consumer group and the instance
        // name.
        String key = "CONSUMER_" + m.getSubject().toUpperCase() + "_" + subNames.replace("*", "ALL").toUpperCase() + "_" + m.getClusterName().toUpperCase() + "_GROUP";
        if (!PUSH_CONSUMER_MAP.containsKey(key)) {
            synchronized (PUSH_CONSUMER_MAP) {
                if (!PUSH_CONSUMER_MAP.containsKey(key)) {
                    DefaultMQPushConsumer consumer;
                    if (StringUtil.isBlank(m.getUser()) || StringUtil.isBlank(m.getPassword())
                            || "admin".equalsIgnoreCase(m.getUser()) || "admin".equalsIgnoreCase(m.getPassword())) {
                        consumer = new DefaultMQPushConsumer(key);
                    } else {
                        // Only the credentialed path passes an explicit averaging queue allocation
                        // strategy.
                        consumer = new DefaultMQPushConsumer(key, getAclRPCHook(m.getUser(), m.getPassword()), new AllocateMessageQueueAveragely());
                    }
                    consumer.setInstanceName(key);
                    //默认为服务最后一个
                    consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET);
                    consumer.setNamesrvAddr(m.getUrl());
                    // A queue-type model makes consumers in the group share messages (CLUSTERING);
                    // otherwise each consumer gets every message (BROADCASTING).
                    consumer.setMessageModel(m.isQueueType()?MessageModel.CLUSTERING:MessageModel.BROADCASTING);
                    log.info("创建DefaultMQPushConsumer  :" + consumer.getConsumerGroup());
                    // The consumer is stored once the callback has subscribed it, so if the callback
                    // throws, a later call with the same key creates it again.
                    callBack.startSubscribe(consumer);
                    PUSH_CONSUMER_MAP.put(key, consumer);
                }
            }

        }
    }

    /**
     * 开始拉取消息
     *
     * @param m
     */
    @SuppressWarnings("unchecked")
    public void startPullConsumer(RocketMQConsumerModel m, String subNames, ISubscribeCallBack<RocketMQPullConsumerScheduleService> callBack) {
        // Same key scheme as the push path, but stored in a separate map, so a push and a pull
        // consumer may share a key.
        String key = "CONSUMER_" + m.getSubject().toUpperCase() + "_" + subNames.replace("*", "ALL").toUpperCase() + "_" + m.getClusterName().toUpperCase() + "_GROUP";
        if (!PULL_CONSUMER_MAP.containsKey(key)) {
            synchronized (PULL_CONSUMER_MAP) {
                if (!PULL_CONSUMER_MAP.containsKey(key)) {
                    // Unlike the push path, credentials and connection settings go to the schedule
                    // service itself, along with the model's subscription value.
                    RocketMQPullConsumerScheduleService consumer = new RocketMQPullConsumerScheduleService(key, m, subNames, m.getScribe());
                    log.info("创建DefaultMQPullConsumer  :" + consumer.getScheduleService().getDefaultMQPullConsumer().getConsumerGroup());
                    // As with push consumers, the service is stored only after the callback
                    // returns, so a throwing callback leaves no entry.
                    callBack.startSubscribe(consumer);
                    PULL_CONSUMER_MAP.put(key, consumer);
                }
            }
        }
    }

    /**
     * Failures are logged per consumer and the loop keeps going, so one failed shutdown does not
     * stop the rest.
     */
    public boolean clearConnResources() throws MsgFrameClientException {
        for (PullConsumerScheduleService consumer : PULL_CONSUMER_MAP.values()) {
            try {
                // Only this concrete type exposes a schedule service to stop; other
                // implementations in the map are skipped but still cleared below.
                if (consumer instanceof RocketMQPullConsumerScheduleService) {
                    ((RocketMQPullConsumerScheduleService) consumer).getScheduleService().shutdown();
                }
            } catch (Exception e) {
                log.error("消费者" + consumer.getSubjectName() + "_" + consumer.getUrl() + "停止失败", e);
            }
        }
        PULL_CONSUMER_MAP.clear();

        for (DefaultMQPushConsumer consumer : PUSH_CONSUMER_MAP.values()) {
            try {
                consumer.shutdown();
            } catch (Exception e) {
                log.error("消费者" + consumer.getConsumerGroup() + "_" + consumer.getNamesrvAddr() + "停止失败", e);

            }

        }
        PUSH_CONSUMER_MAP.clear();
        // Returns true whether or not any shutdown failed.
        return true;
    }

    private static class LazyHolder {
        private static final RocketMQResources INSTANCE = new RocketMQResources();
    }

    /**
     * Wraps the key pair in RocketMQ's ACL hook, which the client applies to its remoting
     * requests.
     */
    private RPCHook getAclRPCHook(String accessKey, String secretKey) {
        return new AclClientRPCHook(new SessionCredentials(accessKey, secretKey));
    }

}
