package com.ai.aif.msgframe.consumer.facade;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 使用者的消息处理类；按类名配置时须有无参构造方法
 */
public interface IConsumerProcessor {

    /**
     * @return 处理结果；Boolean.FALSE 让 RocketMQ 推消费稍后重新投递这批消息
     */
    Object process(MsgFMessage message);
}
