/*
 * Carries one message to the processors as raw body bytes, an optional reconsume delay level and a
 * map of headers from name to value. Converters such as MessageCovertUtil fill it, and processors
 * read it.
 */
package com.ai.aif.msgframe.common.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 交给消息处理类的消息：消息体、头属性与重新消费的延迟级别
 */
public class MsgFMessage implements Serializable {

    private byte[] body;

    private String reconsumePeriodLevel;

    /**
     * Starts empty for each instance. Setting a name that already exists replaces its value, and
     * asking for a name that was never set gives null.
     */
    private final Map<String, String> headers = new HashMap<String, String>();

    public byte[] getBody() {
        return body;
    }

    /**
     * Keeps the array it is given without copying it, so a later change to that array shows in the
     * message.
     */
    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getReconsumePeriodLevel() {
        return reconsumePeriodLevel;
    }

    public void setReconsumePeriodLevel(String reconsumePeriodLevel) {
        this.reconsumePeriodLevel = reconsumePeriodLevel;
    }

    public String getHeaderAttribute(String name) {
        return headers.get(name);
    }

    public void setHeaderAttribute(String name, String value) {
        headers.put(name, value);
    }
}
