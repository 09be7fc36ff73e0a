/*
 * Callback to which a resource class hands a resource it has created, such as a consumer; the
 * callback subscribes it and starts it.
 */
package com.ai.aif.msgframe.consumer.mq;

/**
 * 资源类创建好消费者后回调，由回调完成订阅并启动
 */
public interface ISubscribeCallBack<T> {

    void startSubscribe(T resource);
}
