package com.evvivex.kafka;

/**
 * kafka 消息回调
 */
@FunctionalInterface
public interface KafkaMessageListener {

    /**
     * 消费到一条消息时被调用
     *
     * @param topic 消息所属 topic
     * @param key   消息 key，可能为 null
     * @param value 消息内容
     */
    void onMessage(String topic, String key, String value);
}
