/*
 * Turns broker-specific messages into MsgFMessage. The RabbitMQ form copies only the body. The
 * RocketMQ form reuses it and then adds the reconsume level from the message's user property.
 */
package com.ai.aif.msgframe.common.util;

import com.ai.aif.msgframe.common.message.MsgFMessage;

import org.apache.rocketmq.common.message.MessageExt;

/**
 * 把各消息服务器的消息转成 MsgFMessage
 */
public final class MessageCovertUtil {

    /**
     * RocketMQ 消息属性中的重新消费延迟级别
     */
    public static final String RECONSUME_PERIOD_LEVEL = "reconsumePeriodLevel";

    private MessageCovertUtil() {
    }

    /**
     * Sets only the body; the headers stay empty and the reconsume level stays null.
     */
    public static MsgFMessage transRabbitMQMessage(byte[] body) {
        MsgFMessage message = new MsgFMessage();
        message.setBody(body);
        return message;
    }

    /**
     * Builds on the body-only conversion, then copies the user property named by
     * RECONSUME_PERIOD_LEVEL into the message.
     */
    public static MsgFMessage transRocketMQMessage(MessageExt msg) {
        MsgFMessage message = transRabbitMQMessage(msg.getBody());
        message.setReconsumePeriodLevel(msg.getUserProperty(RECONSUME_PERIOD_LEVEL));
        return message;
    }
}
