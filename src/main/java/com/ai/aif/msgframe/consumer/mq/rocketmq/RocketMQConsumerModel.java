/*
 * Binds one destination to a RocketMQ consumer, either a scheduled pull service or a push
 * consumer, and passes each received message to processMsg from the base model along with the
 * client id, the consumer group and the handlers given at subscribe time. Each subscribe method
 * first stores its Subscribe settings in scribe. It then hands a callback to the shared
 * RocketMQResources, which supplies the consumer that the callback wires up and starts. Push
 * consumers get an orderly or a concurrent listener depending on the destination's order flag, and
 * pull services also create the topic after starting. The IConsumerProcessor[] and String[]
 * overloads run the same steps with the handlers in different forms.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.ISubscribeCallBack;
import com.ai.aif.msgframe.consumer.mq.rocketmq.api.RocketMQResources;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;
import java.util.List;

import org.apache.rocketmq.client.MQAdmin;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.topic.TopicValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQConsumerModel extends AConsumerProviderModel implements ConsumerModel {

    private static final Logger log = LoggerFactory.getLogger(RocketMQConsumerModel.class);

    /**
     * One holder shared by every model; it supplies the consumer or pull service to each subscribe
     * callback below, which then configures and starts it.
     */
    private static final RocketMQResources RESOURCES = RocketMQResources.getInstance();

    /**
     * Set by every subscribe method before its callback is handed over and null until then. In
     * that state getProcessThreadNums throws NullPointerException, and a push subscription keeps
     * the default retry limit.
     */
    private Subscribes.Subscribe scribe;

    public RocketMQConsumerModel(BrokerModel broker, DestinationInfo bo) {
        super(broker, bo);
    }

    /**
     * 由主题名与地址的哈希值组成消费者的唯一键
     */
    public String generationUniqueKey() {
        // For subject orders and a url whose hashCode is -42 the key is orders_-42. The hash can
        // be negative, two urls can share one, and a null url throws.
        return this.getSubject() + "_" + this.getUrl().hashCode();
    }

    @Override
    public void pullSubscribe(final String tags, Subscribes.Subscribe scribe, final IConsumerProcessor[] subclass) {
        // Stored first so that getScribe and getProcessThreadNums see the new settings while the
        // consumer is being started.
        this.scribe = scribe;
        // The callback runs with the pull service that RESOURCES hands back.
        RESOURCES.startPullConsumer(this, tags, new ISubscribeCallBack<RocketMQPullConsumerScheduleService>() {
            @Override
            public void startSubscribe(RocketMQPullConsumerScheduleService pullService) {
                pullService.setConsumerProcessor(subclass);
                pullService.start();
                try {
                    // Runs after start, and a failure here is only logged, so the pull service
                    // keeps running even when the topic could not be created.
                    createTopic(pullService.getScheduleService().getDefaultMQPullConsumer());
                } catch (MQClientException e) {
                    log.error("订阅消息失败,消费者组名：" + pullService.getScheduleService().getDefaultMQPullConsumer().getConsumerGroup(), e);
                }
            }
        });
    }

    @Override
    public void pushSubscribe(final String tags, Subscribes.Subscribe scribe, final IConsumerProcessor[] subclass) {
        this.scribe = scribe;
        RESOURCES.startPushConsumer(this, tags, new ISubscribeCallBack<DefaultMQPushConsumer>() {
            @Override
            public void startSubscribe(final DefaultMQPushConsumer consumer) {
                // The order flag comes from the destination's config: true registers an orderly
                // listener, false a concurrent one that can ask for redelivery.
                if (getDestinationInfo().getModel().getCfg().getOrder()) {
                    consumer.registerMessageListener(new MessageListenerOrderly() {
                        @Override
                        public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context) {
                            // With auto-commit the offsets advance when SUCCESS is returned. Each
                            // failing message is logged and skipped, and the batch still returns
                            // SUCCESS.
                            context.setAutoCommit(true);
                            for (MessageExt msg : msgs) {
                                try {
                                    MsgFMessage message = MessageCovertUtil.transRocketMQMessage(msg);
                                    processMsg(message, consumer.getDefaultMQPushConsumerImpl().getmQClientFactory().getClientId(),
                                            consumer.getConsumerGroup(), subclass);
                                } catch (Exception e) {
                                    log.error("处理消息失败，失败原因" + this, e);
                                }
                            }
                            return ConsumeOrderlyStatus.SUCCESS;
                        }
                    });
                } else {
                    consumer.registerMessageListener(new MessageListenerConcurrently() {

                        @Override
                        public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
                                                                        ConsumeConcurrentlyContext context) {

                            // Holds only the result of the last message processed. For results
                            // TRUE, FALSE, TRUE the batch is CONSUME_SUCCESS; for TRUE, TRUE,
                            // FALSE it is RECONSUME_LATER. An empty batch leaves null and
                            // succeeds.
                            Object consumeResult = null;
                            for (MessageExt msg : msgs) {
                                try {
                                    MsgFMessage message = MessageCovertUtil.transRocketMQMessage(msg);
                                    if (StringUtils.isNotBlank(message.getReconsumePeriodLevel())) {
                                        // A non-numeric level throws NumberFormatException. The
                                        // catch logs it, that message is not processed and the
                                        // batch is sent back. When several messages carry a level,
                                        // the last one parsed sets the delay for the batch.
                                        context.setDelayLevelWhenNextConsume(Integer.parseInt(message.getReconsumePeriodLevel()));
                                    }
                                    consumeResult = processMsg(message,
                                            consumer.getDefaultMQPushConsumerImpl().getmQClientFactory().getClientId(),
                                            consumer.getConsumerGroup(), subclass);
                                } catch (Exception e) {
                                    log.error("处理消息失败，失败原因" + this, e);
                                    // The first exception ends the loop, so later messages in the
                                    // batch are not processed here, and the whole batch, including
                                    // messages already handled, is sent back for redelivery.
                                    return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                                }
                            }
                            // Only a Boolean FALSE triggers redelivery; null or any other value
                            // counts as success.
                            if (Boolean.FALSE.equals(consumeResult)) {
                                return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                            }
                            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                        }
                    });
                }
                log.info("创建DefaultMQPushConsumer  :" + consumer.getConsumerGroup());
                try {
                    if (null != getScribe()) {
                        // Set before start. Without scribe the consumer keeps its default retry
                        // limit.
                        consumer.setMaxReconsumeTimes(getScribe().getMaxReconsumeTimes());
                    }
                    // The listener and the retry limit are configured first because start hands
                    // the consumer over to RocketMQ. A subscribe or start failure is logged and
                    // rethrown unchecked, so it reaches whoever runs the callback.
                    consumer.subscribe(getSubject(), tags);
                    consumer.start();
                } catch (MQClientException e) {
                    log.error("订阅消息失败，消费者组名：" + consumer.getConsumerGroup(), e);
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    @Override
    public void unsubscribe(String topicName, String tags) throws MsgFrameClientException {
        // Every call fails, whatever the topic and tags.
        throw new MsgFrameClientException("RocketMQ暂不支持消费订阅定制功能");
    }

    @Override
    public Serializable receive(String messageId, int timeout) throws MsgFrameClientException, ConsumerException {
        return null;
    }

    /**
     * Creates the subject using the broker's auto-create key topic as its key, with one queue per
     * consumer configured on the broker: with 4 consumers the topic gets 4 queues.
     */
    private void createTopic(MQAdmin consumer) throws MQClientException {
        consumer.createTopic(TopicValidator.AUTO_CREATE_TOPIC_KEY_TOPIC, getSubject(), getBroker().getConsumers().size());
    }

    public Subscribes.Subscribe getScribe() {
        return scribe;
    }

    public void setScribe(Subscribes.Subscribe scribe) {
        this.scribe = scribe;
    }

    @Override
    public int getProcessThreadNums() {
        // Needs a prior subscribe or setScribe, because scribe is null before that.
        return scribe.getProcessThreadNums();
    }

    /**
     * Same steps as the IConsumerProcessor[] version, but the pull service receives handler names
     * instead of instances.
     */
    @Override
    public void pullSubscribe(final String tags, Subscribes.Subscribe scribe, final String[] subclass) {
        this.scribe = scribe;
        RESOURCES.startPullConsumer(this, tags, new ISubscribeCallBack<RocketMQPullConsumerScheduleService>() {
            @Override
            public void startSubscribe(RocketMQPullConsumerScheduleService pullService) {
                pullService.setSubclass(subclass);
                pullService.start();
                try {
                    createTopic(pullService.getScheduleService().getDefaultMQPullConsumer());
                } catch (MQClientException e) {
                    log.error("订阅消息失败,消费者组名：" + pullService.getScheduleService().getDefaultMQPullConsumer().getConsumerGroup(), e);
                }
            }
        });
    }

    /**
     * Mirrors the IConsumerProcessor[] push subscription and passes handler names to processMsg.
     */
    @Override
    public void pushSubscribe(final String tags, Subscribes.Subscribe scribe, final String[] subclass) {
        this.scribe = scribe;
        RESOURCES.startPushConsumer(this, tags, new ISubscribeCallBack<DefaultMQPushConsumer>() {
            @Override
            public void startSubscribe(final DefaultMQPushConsumer consumer) {
                if (getDestinationInfo().getModel().getCfg().getOrder()) {
                    consumer.registerMessageListener(new MessageListenerOrderly() {
                        @Override
                        public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context) {
                            context.setAutoCommit(true);
                            for (MessageExt msg : msgs) {
                                try {
                                    MsgFMessage message = MessageCovertUtil.transRocketMQMessage(msg);
                                    // Unlike the IConsumerProcessor[] orderly path, this one
                                    // copies the source topic into the message header before
                                    // processing.
                                    message.setHeaderAttribute("topic", msg.getTopic());
                                    processMsg(message, consumer.getDefaultMQPushConsumerImpl().getmQClientFactory().getClientId(),
                                            consumer.getConsumerGroup(), subclass);
                                } catch (Exception e) {
                                    log.error("处理消息失败，失败原因" + this, e);
                                }
                            }
                            return ConsumeOrderlyStatus.SUCCESS;
                        }
                    });
                } else {
                    consumer.registerMessageListener(new MessageListenerConcurrently() {

                        @Override
                        public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
                                                                        ConsumeConcurrentlyContext context) {

                            Object consumeResult = null;
                            for (MessageExt msg : msgs) {
                                try {
                                    MsgFMessage message = MessageCovertUtil.transRocketMQMessage(msg);
                                    if (StringUtils.isNotBlank(message.getReconsumePeriodLevel())) {
                                        // The last non-blank level in the batch decides the
                                        // redelivery delay. A non-numeric level sends the batch
                                        // back through the catch.
                                        context.setDelayLevelWhenNextConsume(Integer.parseInt(message.getReconsumePeriodLevel()));
                                    }
                                    consumeResult = processMsg(message, consumer.getDefaultMQPushConsumerImpl().getmQClientFactory().getClientId(),
                                            consumer.getConsumerGroup(), subclass);
                                } catch (Exception e) {
                                    log.error("处理消息失败，失败原因" + this, e);
                                    return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                                }
                            }
                            // As in the other overload, only a Boolean FALSE from the last message
                            // processed asks for redelivery.
                            if (Boolean.FALSE.equals(consumeResult)) {
                                return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                            }
                            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                        }
                    });
                }
                log.info("创建DefaultMQPushConsumer  :" + consumer.getConsumerGroup());
                try {
                    if (null != getScribe()) {
                        consumer.setMaxReconsumeTimes(getScribe().getMaxReconsumeTimes());
                    }
                    consumer.subscribe(getSubject(), tags);
                    consumer.start();
                } catch (MQClientException e) {
                    log.error("订阅消息失败，消费者组名："+ consumer.getConsumerGroup(), e);
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
