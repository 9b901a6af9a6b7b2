/*
 * Holds the values Spring Boot binds from spring.kafka.* into one bean: the broker address plus
 * nested producer, consumer and listener groups. The nested objects are created once and reached
 * only through getters, so binding fills them in place rather than replacing them. Every setting
 * is kept as a String, and parsing is left to whichever code reads it. The test suite expects a
 * non-numeric producer retries value to make the producerFactory bean fail with
 * NumberFormatException.
 */
package com.evvivex.kafka.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * kafka 配置参数 (spring.kafka.*)
 */
@Component
@ConfigurationProperties(prefix = "spring.kafka")
public class KafkaProperties {
    /**
     * Stays null when spring.kafka.bootstrap-servers is not set, and the tests then expect no
     * KafkaManager bean.
     */
    private String bootstrapServers;
    /**
     * Final and never reassigned, so spring.kafka.producer.* is bound through getProducer() into
     * this one instance.
     */
    private final Producer producer = new Producer();
    private final Consumer consumer = new Consumer();
    private final Listener listener = new Listener();

    public String getBootstrapServers() {
        return bootstrapServers;
    }

    public void setBootstrapServers(String bootstrapServers) {
        this.bootstrapServers = bootstrapServers;
    }

    public Producer getProducer() {
        return producer;
    }

    public Consumer getConsumer() {
        return consumer;
    }

    public Listener getListener() {
        return listener;
    }

    // 生产者参数
    public static class Producer {
        private String acks;
        private String retries;
        /**
         * Free-form spring.kafka.producer.properties.* entries are bound by key into this map. The
         * tests expect properties.acks=all to win over acks=1.
         */
        private final Map<String, String> properties = new HashMap<>();

        public String getAcks() {
            return acks;
        }

        public void setAcks(String acks) {
            this.acks = acks;
        }

        public String getRetries() {
            return retries;
        }

        public void setRetries(String retries) {
            this.retries = retries;
        }

        public Map<String, String> getProperties() {
            return properties;
        }
    }

    // 消费者参数
    public static class Consumer {
        private String groupId;
        private String autoOffsetReset;
        private String enableAutoCommit;
        /**
         * Works like the producer map. For example, properties.max.poll.records=5 is expected to
         * reach the consumer factory as the string "5".
         */
        private final Map<String, String> properties = new HashMap<>();

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getAutoOffsetReset() {
            return autoOffsetReset;
        }

        public void setAutoOffsetReset(String autoOffsetReset) {
            this.autoOffsetReset = autoOffsetReset;
        }

        public String getEnableAutoCommit() {
            return enableAutoCommit;
        }

        public void setEnableAutoCommit(String enableAutoCommit) {
            this.enableAutoCommit = enableAutoCommit;
        }

        public Map<String, String> getProperties() {
            return properties;
        }
    }

    // 监听容器参数
    public static class Listener {
        /**
         * Kept as text like the other settings, and nothing here checks that it is a number.
         */
        private String concurrency;

        public String getConcurrency() {
            return concurrency;
        }

        public void setConcurrency(String concurrency) {
            this.concurrency = concurrency;
        }
    }
}
