/*
 * Wraps RocketMQ's MQPullConsumerScheduleService for one RocketMQConsumerModel. The constructor
 * fixes the pull thread count and chooses ACL or plain access. start then sets the message model,
 * the name server and a per-queue pull callback before starting the service. Each callback run
 * reads the queue's offset, pulls up to getMaxNums messages, hands them to the model's processMsg
 * and then stores the next offset. Handlers come from getConsumerProcessor when it holds any, and
 * otherwise from getSubclass; the subscribing model sets one of them before calling start.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.asiainfo.msgframe.Subscribes;

import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.client.consumer.MQPullConsumer;
import org.apache.rocketmq.client.consumer.MQPullConsumerScheduleService;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.consumer.PullTaskCallback;
import org.apache.rocketmq.client.consumer.PullTaskContext;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.apache.rocketmq.remoting.RPCHook;
import org.jsoup.helper.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQPullConsumerScheduleService extends PullConsumerScheduleService {

    private static final Logger log = LoggerFactory.getLogger(RocketMQPullConsumerScheduleService.class);

    /**
     * Built once in the constructor and kept for shutdown and for the model, which reads the
     * underlying pull consumer from it to create topics.
     */
    private final MQPullConsumerScheduleService scheduleService;

    public RocketMQPullConsumerScheduleService(String groupName, RocketMQConsumerModel model, String subExpression, Subscribes.Subscribe scribe) {
        super(model, subExpression, scribe);
        // Transactional subscriptions and ordered destinations are limited to one pull thread: for
        // example, a configured 8 becomes 1 when either condition holds.
        int threadNum = this.getPullThreadNums();

        if (scribe.isSetTransaction()) {
            threadNum = 1;
        } else if (getModel().getDestinationInfo().getModel().getDestination().getOrder()) {
            threadNum = 1;
        }
        // ACL signing is used only when user and password are both non-blank and neither equals
        // admin in any letter case. A user of admin with any password falls back to the plain
        // constructor.
        if (!StringUtil.isBlank(model.getUser()) && !StringUtil.isBlank(model.getPassword())
                && !"admin".equalsIgnoreCase(model.getUser()) && !"admin".equalsIgnoreCase(model.getPassword())) {
            //有用户名和密码,采用aclRpc的方式进行消息传输
            scheduleService = new MQPullConsumerScheduleService(groupName,
                    getAclRPCHook(model.getUser(), model.getPassword()));
        } else {
            scheduleService = new MQPullConsumerScheduleService(groupName);

        }
        scheduleService.setPullThreadNums(threadNum);

    }

    @Override
    protected Runnable createTask() {
        return null;
    }

    @Override
    public void start() {
        scheduleService
                .setMessageModel(this.isQueueType() ? MessageModel.CLUSTERING : MessageModel.BROADCASTING);
        scheduleService.getDefaultMQPullConsumer().setNamesrvAddr(getUrl());
        // A millisecond timestamp used as the instance name gives this service its own client
        // instance rather than one shared with other consumers in the JVM.
        scheduleService.getDefaultMQPullConsumer().setInstanceName(System.currentTimeMillis() + "");
        scheduleService.registerPullTaskCallback(this.getSubjectName(), new PullTaskCallback() {

            @Override
            public void doPullTask(MessageQueue mq, PullTaskContext context) {
                MQPullConsumer consumer = context.getPullConsumer();
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("开始拉取数据," + getModel().toString());
                    }
                    // Reads the offset from memory rather than from the broker. A negative value
                    // means no offset is known, so pulling starts at 0.
                    long offset = consumer.fetchConsumeOffset(mq, false);
                    if (offset < 0)
                        offset = 0;
                    PullResult pullResult = consumer.pull(mq, getSubExpression(), offset,
                            getMaxNums());
                    switch (pullResult.getPullStatus()) {
                    // Only FOUND carries messages. The other statuses process nothing but still
                    // move the offset below.
                    case FOUND:

                        for (MessageExt msg : pullResult.getMsgFoundList()) {
                            MsgFMessage message = MessageCovertUtil.transRocketMQMessage(msg);
                            message.setHeaderAttribute("topic", msg.getTopic());
                            // Processor instances take precedence over handler names when at least
                            // one is set.
                            IConsumerProcessor[] consumerProcessors = getConsumerProcessor();
                            if (null != consumerProcessors && consumerProcessors.length > 0) {
                                getModel()
                                        .processMsg(message,
                                                scheduleService.getDefaultMQPullConsumer().getDefaultMQPullConsumerImpl()
                                                        .getRebalanceImpl().getmQClientFactory().getClientId(),
                                                scheduleService.getDefaultMQPullConsumer().getConsumerGroup(), consumerProcessors);
                            } else {
                                getModel()
                                        .processMsg(message,
                                                scheduleService.getDefaultMQPullConsumer().getDefaultMQPullConsumerImpl()
                                                        .getRebalanceImpl().getmQClientFactory().getClientId(),
                                                scheduleService.getDefaultMQPullConsumer().getConsumerGroup(),
                                                getSubclass());
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    // Reached only when the whole batch was handled. An exception skips this and
                    // the delay below, so the next run pulls from the old offset again and
                    // messages already processed are repeated.
                    consumer.updateConsumeOffset(mq, pullResult.getNextBeginOffset());
                    //动态设置再次拉取的时间间隔
                    context.setPullNextDelayTimeMillis(getPullNextDelayTimeMillis());
                } catch (Exception e) {
                    log.error("拉数据失败，监听信息：" + getModel(), e);
                }
            }
        });
        try {
            // A start failure is logged and thrown, and the callback never runs.
            scheduleService.start();
        } catch (MQClientException e) {
            log.error("消费者监听失败，监听信息：" + getModel(), e);
            throw new IllegalStateException(e);
        }
    }

    public MQPullConsumerScheduleService getScheduleService() {
        return scheduleService;
    }

    public void shutdown() {
        if (null != scheduleService) {
            scheduleService.shutdown();
        }
    }
    /**
     * Wraps the model's user and password as access key and secret key for request signing.
     */
    private RPCHook getAclRPCHook(String accessKey, String secretKey) {
        return new AclClientRPCHook(new SessionCredentials(accessKey,secretKey));
    }
}
