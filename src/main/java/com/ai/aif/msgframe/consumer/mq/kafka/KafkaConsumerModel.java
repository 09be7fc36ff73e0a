/*
 * Kafka consumer model: the broker and destination of the base class plus a tag that is fixed at
 * construction. The test and the example both pass "*".
 */
package com.ai.aif.msgframe.consumer.mq.kafka;

import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;

/**
 * Kafka消费者模型：目的地与订阅的标签
 */
public class KafkaConsumerModel extends AConsumerProviderModel {

    private final String tag;

    public KafkaConsumerModel(BrokerModel broker, DestinationInfo bo, String tag) {
        super(broker, bo);
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
