/*
 * Describes one destination: its subject name, whether it is a queue or a topic, a settable index,
 * and a nested configuration. The subject name serves as both subject and real queue in
 * AConsumerProviderModel, and tests give several models of one subject different indexes.
 */
package com.ai.aif.msgframe.common.route.impl;

/**
 * 一个目的地：主题名、队列或主题类型、序号与它的配置
 */
public class DestinationInfo {

    private final String subjectName;

    private final boolean queueType;

    /**
     * Starts at 0. KafkaResourcesTest expects models of one subject with the same index to share a
     * consumer and models with different indexes to get separate ones.
     */
    private int index;

    private final Model model = new Model();

    public DestinationInfo(String subjectName, boolean queueType) {
        this.subjectName = subjectName;
        this.queueType = queueType;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public boolean isQueueType() {
        return queueType;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Model getModel() {
        return model;
    }

    /**
     * 目的地的配置，推消费读作 cfg，拉消费读作 destination，是同一个对象
     */
    public static class Model {

        /**
         * Both getters return this one Cfg, so an order flag set through getCfg() reads back the
         * same through getDestination().
         */
        private final Cfg cfg = new Cfg();

        public Cfg getCfg() {
            return cfg;
        }

        public Cfg getDestination() {
            return cfg;
        }
    }

    public static class Cfg {

        /**
         * Starts as false, so consumption is unordered unless it is set.
         */
        private boolean order;

        /**
         * 是否顺序消费
         */
        public boolean getOrder() {
            return order;
        }

        public void setOrder(boolean order) {
            this.order = order;
        }
    }
}
