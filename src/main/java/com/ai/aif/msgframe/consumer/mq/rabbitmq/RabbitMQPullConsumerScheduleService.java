/*
 * Polls one RabbitMQ queue in an endless loop on the channel passed to the constructor. The
 * created task first declares the subject's direct exchange and the queue and binds them, then
 * calls basicGet without auto-ack, acknowledges each message after converting it, and passes it to
 * the model's processMsg. An error during one poll is logged and the loop continues; an
 * IOException during the declarations ends the task.
 */
package com.ai.aif.msgframe.consumer.mq.rabbitmq;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.asiainfo.msgframe.Subscribes;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQPullConsumerScheduleService extends PullConsumerScheduleService {
	private static final Logger LOG = LoggerFactory.getLogger(RabbitMQPullConsumerScheduleService.class);
	/**
	 * Used by the task for every declare, get and acknowledge call.
	 */
	private Channel channel;

	public RabbitMQPullConsumerScheduleService(Channel channel, AConsumerProviderModel consumer, String subExpression, Subscribes.Subscribe scribe) {
		super(consumer, subExpression, scribe);
		this.channel = channel;
	}

	@Override
	protected Runnable createTask() {
		// 循环多次取数据
		return new Runnable() {
			public void run() {
				try {
					// The exchange, queue and binding are declared again on this channel, with the
					// arguments used in RabbitMQConsumerModel, so they exist before polling
					// starts.
					final String realQueue = getModel().getRealQueue();
					String exchangeName = "ipuExchange" + getModel().getDestinationInfo().getSubjectName();//定义交换机名称
					channel.exchangeDeclare(exchangeName, "direct",true);//声明交换机

					channel.queueDeclare(realQueue, true, false,true, null);
					String routingKey = "ipuRoutingKey" + getModel().getDestinationInfo().getSubjectName();//定义routingKey
					channel.queueBind(realQueue, exchangeName, routingKey);//将交换机、routingKey绑定到队列上
					for (;;) {
						try {
							if (LOG.isDebugEnabled()) {
								LOG.debug("开始拉取数据," + getModel().toString());
							}
							// basicGet returns null when the queue is empty, and the loop then
							// polls again at once with no pause.
							GetResponse response = channel.basicGet(realQueue, false);
							if (null != response) {
								byte[] body = response.getBody();
								LOG.debug(new String(body));
								MsgFMessage msg = MessageCovertUtil.transRabbitMQMessage(body);
								// The acknowledgement comes before processing, so a message whose
								// processing throws has already left the queue.
								channel.basicAck(response.getEnvelope().getDeliveryTag(), false);
								IConsumerProcessor[] consumerProcessors = getConsumerProcessor();
								// Processor objects win when a non-empty array is set; otherwise
								// the class names from setSubclass are used.
								if (null != consumerProcessors && consumerProcessors.length > 0) {
									getModel().processMsg(msg, null, null, consumerProcessors);
								} else {
									getModel().processMsg(msg, null, null, getSubclass());
								}

								if (LOG.isDebugEnabled()) {
									LOG.debug("拉取到数据并处理结束");
								}
							}
						} catch (Exception e) {
							LOG.error("处理消息失败，失败原因" + RabbitMQPullConsumerScheduleService.this, e);
						}
					}

				} catch (IOException e) {
					// Reached only through an IOException from the declarations before the loop,
					// which ends the task.
					LOG.error("处理消息失败", e);
				}
			}
		};
	}
}
