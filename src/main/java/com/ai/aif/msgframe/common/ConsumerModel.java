/*
 * Declares what a consumer offers: subscribing to a destination by pull or by push under a tag
 * expression and a Subscribe configuration, with processors given either as class names or as
 * ready instances. It also declares receiving one message by id within a timeout, and
 * unsubscribing by topic and tags; both can fail with checked exceptions.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;

/**
 * 消费者模型：按推、拉两种方式订阅一个目的地
 */
public interface ConsumerModel {

    void pullSubscribe(String tags, Subscribes.Subscribe scribe, String[] subclass);

    void pullSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor[] subclass);

    void pushSubscribe(String tags, Subscribes.Subscribe scribe, String[] subclass);

    void pushSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor[] subclass);

    Serializable receive(String messageId, int timeout) throws MsgFrameClientException, ConsumerException;

    void unsubscribe(String topicName, String tags) throws MsgFrameClientException;
}
