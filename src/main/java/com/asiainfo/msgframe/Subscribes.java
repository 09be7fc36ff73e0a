/*
 * Holds the settings of each subscription, with defaults when nothing is set: no transaction, 16
 * reconsume attempts, one process thread, one pull thread, batches of at most 32 messages and 100
 * ms between pulls. PullConsumerScheduleService reads the pull thread count, the batch size and
 * the delay from it.
 */
package com.asiainfo.msgframe;

/**
 * 订阅配置
 */
public class Subscribes {

    /**
     * 一个订阅的配置
     */
    public static class Subscribe {

        private boolean transaction;

        private int maxReconsumeTimes = 16;

        /**
         * AConsumerProviderModel.getProcessThreadNums does not read this value; it returns 1 on
         * its own.
         */
        private int processThreadNums = 1;

        /**
         * PullConsumerScheduleService.start starts this many threads; 0 or less starts none.
         */
        private int pullThreadNums = 1;

        private int maxNums = 32;

        /**
         * Milliseconds; PullConsumerScheduleService hands it to its task through
         * getPullNextDelayTimeMillis.
         */
        private int pullNextDelayTimeMillis = 100;

        /**
         * 是否为事务订阅；事务订阅只用一个拉取线程
         */
        public boolean isSetTransaction() {
            return transaction;
        }

        public void setTransaction(boolean transaction) {
            this.transaction = transaction;
        }

        public int getMaxReconsumeTimes() {
            return maxReconsumeTimes;
        }

        public void setMaxReconsumeTimes(int maxReconsumeTimes) {
            this.maxReconsumeTimes = maxReconsumeTimes;
        }

        public int getProcessThreadNums() {
            return processThreadNums;
        }

        public void setProcessThreadNums(int processThreadNums) {
            this.processThreadNums = processThreadNums;
        }

        public int getPullThreadNums() {
            return pullThreadNums;
        }

        public void setPullThreadNums(int pullThreadNums) {
            this.pullThreadNums = pullThreadNums;
        }

        /**
         * 一次最多拉取的消息数
         */
        public int getMaxNums() {
            return maxNums;
        }

        public void setMaxNums(int maxNums) {
            this.maxNums = maxNums;
        }

        public int getPullNextDelayTimeMillis() {
            return pullNextDelayTimeMillis;
        }

        public void setPullNextDelayTimeMillis(int pullNextDelayTimeMillis) {
            this.pullNextDelayTimeMillis = pullNextDelayTimeMillis;
        }
    }
}
