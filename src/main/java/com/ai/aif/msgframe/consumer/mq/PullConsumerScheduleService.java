/*
 * Base for pull consumption. A subclass supplies one Runnable through createTask, and start runs
 * that same Runnable on as many new threads as the subscription's pullThreadNums. The model, tag
 * expression and Subscribe are fixed at construction. Processor instances or class names are set
 * afterwards, before start in the shown use, so that the running task finds them. The other
 * getters expose the batch size, the pull delay, and the model's url, subject and queue type to
 * the task.
 */
package com.ai.aif.msgframe.consumer.mq;

import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;

/**
 * 拉消费服务的基类：按订阅配置的拉取线程数运行 createTask() 的任务
 */
public abstract class PullConsumerScheduleService {

    private final AConsumerProviderModel model;

    private final String subExpression;

    private final Subscribes.Subscribe scribe;

    /**
     * Names of processor classes; null until setSubclass is called.
     */
    private String[] subclass;

    /**
     * Processor instances; null until setConsumerProcessor is called. Both this field and subclass
     * may be set.
     */
    private IConsumerProcessor[] consumerProcessor;

    public PullConsumerScheduleService(AConsumerProviderModel model, String subExpression, Subscribes.Subscribe scribe) {
        this.model = model;
        this.subExpression = subExpression;
        this.scribe = scribe;
    }

    protected abstract Runnable createTask();

    public void start() {
        // One task object is shared by all pull threads, so any state it holds is shared across
        // them.
        Runnable task = createTask();
        // A thread count of zero or less starts no thread. For subject "orders" and two threads,
        // the threads are named PullConsumer-orders-0 and PullConsumer-orders-1.
        for (int i = 0; i < getPullThreadNums(); i++) {
            new Thread(task, "PullConsumer-" + getSubjectName() + "-" + i).start();
        }
    }

    public AConsumerProviderModel getModel() {
        return model;
    }

    public String[] getSubclass() {
        return subclass;
    }

    public void setSubclass(String[] subclass) {
        this.subclass = subclass;
    }

    public IConsumerProcessor[] getConsumerProcessor() {
        return consumerProcessor;
    }

    public void setConsumerProcessor(IConsumerProcessor[] consumerProcessor) {
        this.consumerProcessor = consumerProcessor;
    }

    /**
     * Read from the Subscribe on every call, so later changes to that object show here.
     */
    public int getPullThreadNums() {
        return scribe.getPullThreadNums();
    }

    public String getSubExpression() {
        return subExpression;
    }

    public int getMaxNums() {
        return scribe.getMaxNums();
    }

    public int getPullNextDelayTimeMillis() {
        return scribe.getPullNextDelayTimeMillis();
    }

    public boolean isQueueType() {
        return model.isQueueType();
    }

    public String getUrl() {
        return model.getUrl();
    }

    public String getSubjectName() {
        return model.getSubject();
    }
}
