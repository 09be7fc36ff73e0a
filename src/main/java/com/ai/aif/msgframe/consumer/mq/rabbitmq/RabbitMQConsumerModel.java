/*
 * Connects a destination to RabbitMQ in pull or push mode, each offered for class-name strings and
 * for processor objects. Push mode declares a direct exchange and routing key named from the
 * subject, declares and binds the queue, and registers a consumer that converts each delivery and
 * passes it to processMsg. Pull mode declares the queue on a short-lived channel, then hands a
 * fresh channel to a RabbitMQPullConsumerScheduleService that polls it. getChannel takes a
 * connection from the shared RabbitMQResources instance. receive returns null and unsubscribe
 * always throws.
 */
package com.ai.aif.msgframe.consumer.mq.rabbitmq;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.ai.aif.msgframe.consumer.mq.rabbitmq.api.RabbitMQResources;
import com.asiainfo.msgframe.Subscribes;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 通过amqp协议连接RabbitMQ
 *
 *
 */
public class RabbitMQConsumerModel extends AConsumerProviderModel implements ConsumerModel {
	private static final Logger LOG = LoggerFactory.getLogger(RabbitMQConsumerModel.class);

	/**
	 * Every instance of this model gets its connections from this one shared resources object.
	 */
	private static final RabbitMQResources RESOURCES = RabbitMQResources.getInstance();
	public RabbitMQConsumerModel(BrokerModel brokerModel, DestinationInfo bo) {
		super(brokerModel, bo);
	}

	/**
	 * Declares the queue on one channel and closes it, then gives the poll task a second, newly
	 * opened channel.
	 */
	@Override
	public void pullSubscribe(final String tags, final Subscribes.Subscribe scribe,final String[] subclass) {
		try {
			Channel channel = getChannel(scribe, tags);
			// The queue is durable, not exclusive and auto-deleted once its last consumer goes
			// away, with no extra arguments; the push paths and the poll task declare it with the
			// same arguments.
			channel.queueDeclare(getRealQueue(), true, false,true, null);
			channel.close();
			// getChannel is called a second time because the first channel has just been closed;
			// the poll task owns this new channel.
			PullConsumerScheduleService taskSchedule = new RabbitMQPullConsumerScheduleService(getChannel(scribe, tags), this, tags, scribe);
			taskSchedule.setSubclass(subclass);
			taskSchedule.start();
		} catch (Exception e) {
			// Errors are logged and not rethrown, so the caller is not told that the subscription
			// failed.
			LOG.error("订阅消息失败：" + this, e);
		}

	}

	@Override
	public void pushSubscribe(final String tags, final Subscribes.Subscribe scribe,final String[] subclass) {
		try {
			Channel channel = getChannel(scribe, tags);
			final String realQueue = getRealQueue();
			
			// 正式开启HandleDelivery具体逻辑
			Consumer consumer = new DefaultConsumer(channel) {
				// Runs for each delivered message and passes empty strings for the two middle
				// arguments of processMsg.
				public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
					MsgFMessage msg = MessageCovertUtil.transRabbitMQMessage(body);
					processMsg(msg, "",  "",subclass);
				}
			};
			
			// Example: subject "orders" gives exchange "ipuExchangeorders" and, below, routing key
			// "ipuRoutingKeyorders".
			String exchangeName = "ipuExchange" + this.getDestinationInfo().getSubjectName();//定义交换机名称
			channel.exchangeDeclare(exchangeName, "direct",true);//声明交换机
			
			channel.queueDeclare(realQueue, true, false, true, null);
			String routingKey = "ipuRoutingKey" + this.getDestinationInfo().getSubjectName();//定义routingKey
			channel.queueBind(realQueue, exchangeName, routingKey);//将交换机、routingKey绑定到队列上
			
			// With autoAck true the broker counts a message as handled once it is delivered, so a
			// message whose processMsg call throws is not redelivered.
			channel.basicConsume(getRealQueue(), true, consumer);// 注册消费者
		} catch (Exception e) {
			e.printStackTrace();
			LOG.error("RabbitMQ消费者启动异常", e);
		}
	}

	@Override
	public Serializable receive(String messageId, int timeout) throws MsgFrameClientException, ConsumerException {
		// Single-message receive is not provided; every call returns null.
		return null;
	}

	private Channel getChannel(final Subscribes.Subscribe scribe,String tags) throws Exception {
		final Connection conn = RESOURCES.getConnection(this);
		final Channel channel = conn.createChannel();
		// For destinations that are not queue-type, a durable, non-auto-delete fanout exchange
		// named after the real queue is declared on each new channel.
		if (!this.getDestinationInfo().isQueueType()) {
			channel.exchangeDeclare(getRealQueue(), "fanout", true,false,null);
		}
		return channel;
	}

	@Override
	public void pullSubscribe(final String tags, final Subscribes.Subscribe scribe,final IConsumerProcessor[] subclass) {
		try {
			Channel channel = getChannel(scribe, tags);
			channel.queueDeclare(getRealQueue(), true, false,true, null);
			channel.close();
			// Same flow as the class-name pull variant, except the task is given processor objects
			// instead of class names.
			PullConsumerScheduleService taskSchedule = new RabbitMQPullConsumerScheduleService(getChannel(scribe, tags), this, tags, scribe);
			taskSchedule.setConsumerProcessor(subclass);
			taskSchedule.start();
		} catch (Exception e) {
			LOG.error("订阅消息失败：" + this, e);
		}

	}

	@Override
	public void pushSubscribe(final String tags, final Subscribes.Subscribe scribe,final IConsumerProcessor[] subclass) {
		try {
			Channel channel = getChannel(scribe, tags);
			final String realQueue = getRealQueue();
			// 正式开启HandleDelivery具体逻辑
			Consumer consumer = new DefaultConsumer(channel) {
				public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
					MsgFMessage msg = MessageCovertUtil.transRabbitMQMessage(body);
					processMsg(msg, "",  "", subclass);
				}
			};
			String exchangeName = "ipuExchange" + this.getDestinationInfo().getSubjectName();//定义交换机名称
			channel.exchangeDeclare(exchangeName, "direct",true);//声明交换机

			channel.queueDeclare(realQueue, true, false, true, null);
			String routingKey = "ipuRoutingKey" + this.getDestinationInfo().getSubjectName();//定义routingKey
			channel.queueBind(realQueue, exchangeName, routingKey);//将交换机、routingKey绑定到队列上

			channel.basicConsume(getRealQueue(), true, consumer);// 注册消费者
		} catch (Exception e) {
			LOG.error("RabbitMQ消费者启动异常", e);
		}
	}

	@Override
	public void unsubscribe(String topicName,String tags) throws MsgFrameClientException {
		// Unsubscribing is not offered for RabbitMQ, so every call ends in this exception.
		throw new MsgFrameClientException("RabbitMQ暂不支持消费订阅定制功能");
	}

}
