/*
 * Holds the fixed connection settings of one broker and a list of consumer names. Consumer models
 * read the url, user, password and cluster name through it, and RabbitMQResources builds its
 * connection key from the url and the user.
 */
package com.ai.aif.msgframe.common.model.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个消息服务器：地址、用户、密码、集群名与其上配置的消费者
 */
public class BrokerModel {

    private final String url;

    private final String user;

    private final String password;

    private final String clusterName;

    /**
     * getConsumers hands out this list itself, so callers add to it in place, as ConsumerExample
     * does.
     */
    private final List<String> consumers = new ArrayList<String>();

    public BrokerModel(String url, String user, String password, String clusterName) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.clusterName = clusterName;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getClusterName() {
        return clusterName;
    }

    public List<String> getConsumers() {
        return consumers;
    }
}
