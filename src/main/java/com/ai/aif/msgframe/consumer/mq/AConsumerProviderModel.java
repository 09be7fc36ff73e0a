/*
 * Base for one consumer bound to one broker and one destination. Its getters pass broker settings
 * and destination fields straight through. processMsg runs a message through the user's
 * processors. Processors come either as instances or as class names; class names are turned into
 * instances by reflection on every call and then go through the same path as instances.
 */
package com.ai.aif.msgframe.consumer.mq;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 所有消费者模型的基类：一个消息服务器上的一个目的地
 */
public abstract class AConsumerProviderModel {

    private static final Logger log = LoggerFactory.getLogger(AConsumerProviderModel.class);

    private final BrokerModel broker;

    private final DestinationInfo destinationInfo;

    public AConsumerProviderModel(BrokerModel broker, DestinationInfo destinationInfo) {
        this.broker = broker;
        this.destinationInfo = destinationInfo;
    }

    public BrokerModel getBroker() {
        return broker;
    }

    public DestinationInfo getDestinationInfo() {
        return destinationInfo;
    }

    public String getSubject() {
        return destinationInfo.getSubjectName();
    }

    /**
     * Returns the subject name unchanged, the same value as getSubject.
     */
    public String getRealQueue() {
        return destinationInfo.getSubjectName();
    }

    public String getUrl() {
        return broker.getUrl();
    }

    public String getUser() {
        return broker.getUser();
    }

    public String getPassword() {
        return broker.getPassword();
    }

    public String getClusterName() {
        return broker.getClusterName();
    }

    public boolean isQueueType() {
        return destinationInfo.isQueueType();
    }

    /**
     * Always 1 here, whatever processThreadNums the subscription sets.
     */
    public int getProcessThreadNums() {
        return 1;
    }

    /**
     * 依次交给各处理类，返回最后一个处理类的结果
     */
    public Object processMsg(MsgFMessage message, String clientId, String consumerGroup, IConsumerProcessor[] processors) {
        log.debug("处理消息，客户端：{}，消费者组：{}", clientId, consumerGroup);
        // Stays null if the array is empty, so no processors means a null result. With two
        // processors returning TRUE and then FALSE, the method returns FALSE.
        Object result = null;
        for (IConsumerProcessor processor : processors) {
            // Every processor gets the same message object in array order. An exception from one
            // stops the loop and reaches the caller, so later processors never see that message.
            result = processor.process(message);
        }
        return result;
    }

    /**
     * 按类名创建 IConsumerProcessor 后处理
     */
    public Object processMsg(MsgFMessage message, String clientId, String consumerGroup, String[] processorClasses) {
        // Builds fresh instances for each message, so a processor named by class keeps no state
        // from one message to the next.
        IConsumerProcessor[] processors = new IConsumerProcessor[processorClasses.length];
        for (int i = 0; i < processors.length; i++) {
            try {
                // Needs a declared no-argument constructor that can be reached. A class that does
                // not implement IConsumerProcessor fails at this cast with a ClassCastException,
                // which the catch below does not handle.
                processors[i] = (IConsumerProcessor) Class.forName(processorClasses[i]).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // Turns any reflection failure into one unchecked exception that names the class:
                // a missing class, no suitable constructor, or a constructor that throws.
                throw new IllegalArgumentException("无法创建消息处理类：" + processorClasses[i], e);
            }
        }
        return processMsg(message, clientId, consumerGroup, processors);
    }
}
