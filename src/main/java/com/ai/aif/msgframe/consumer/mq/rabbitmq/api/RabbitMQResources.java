/*
 * Shares RabbitMQ connections among consumer models through one instance for the whole process.
 * getConnection builds a key from the model's url and user. On first use it opens a connection
 * against the parsed address list, logging in with the model's user and password; later calls with
 * the same key get the cached connection, whatever their destination.
 */
package com.ai.aif.msgframe.consumer.mq.rabbitmq.api;

import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RabbitMQ连接资源管理类：每个地址与用户共用一个连接
 */
public class RabbitMQResources {
    private static final Logger LOG = LoggerFactory.getLogger(RabbitMQResources.class);

    private final ConcurrentMap<String, Connection> CONNECTION_MAP = new ConcurrentHashMap<String, Connection>();

    public static final RabbitMQResources getInstance() {
        return LazyHolder.INSTANCE;
    }

    private static class LazyHolder {
        /**
         * Created when getInstance first touches this holder; class initialization makes that
         * creation happen once, even across threads.
         */
        private static final RabbitMQResources INSTANCE = new RabbitMQResources();
    }

    /**
     * @param model 地址为 host:port，多个地址以逗号分隔
     */
    public Connection getConnection(AConsumerProviderModel model) throws IOException, TimeoutException {
        String key = model.getUrl() + "_" + model.getUser();
        // Fast path without the lock. The second check under the lock keeps two threads that both
        // missed from each opening a connection for the same key.
        if (!CONNECTION_MAP.containsKey(key)) {
            synchronized (CONNECTION_MAP) {
                if (!CONNECTION_MAP.containsKey(key)) {
                    ConnectionFactory factory = new ConnectionFactory();
                    factory.setUsername(model.getUser());
                    factory.setPassword(model.getPassword());
                    // If newConnection throws, nothing is stored and the exception reaches the
                    // caller, so a later call tries again.
                    CONNECTION_MAP.put(key, factory.newConnection(Address.parseAddresses(model.getUrl())));
                    LOG.info("创建RabbitMQ连接 :" + key);
                }
            }
        }
        return CONNECTION_MAP.get(key);
    }
}
