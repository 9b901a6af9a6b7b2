/*
 * Wraps a Spring Kafka template and consumer factory behind static methods, so any code can
 * publish String messages and attach or detach background consumers by topic and consumer group.
 * The constructor runs once as a Spring bean and fills the static fields that every static method
 * reads. Until it runs, send and register calls log an error and do nothing. Each registered
 * listener gets its own started container, kept in a shared map under the key topic|groupId.
 * removeListener and stopAllListeners drain that map, and destroy stops every container when the
 * Spring context closes.
 */
package com.evvivex.kafka;

import com.evvivex.logger.Ulog;
import com.evvivex.utils.JsonUtils;
import com.evvivex.utils.StrUtils;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.support.SendResult;

/**
 * kafka 统一生产者和消费者管理
 */
public class KafkaManager implements DisposableBean {
    // 发送消息客户端
    private static KafkaTemplate<String, String> kafkaTemplate;

    // kafka 消费factory
    private static ConsumerFactory<String, String> consumerFactory;

    // 每个 topic 使用的并发线程数
    private static int listenerConcurrency = 1;

    // 已注册的消息监听容器，key = topic | groupId
    private static final Map<String, ConcurrentMessageListenerContainer<String, String>>
            listenerContainers = new ConcurrentHashMap<>();

    /**
     * Writes the arguments into static fields, so constructing a second KafkaManager replaces the
     * template, factory and concurrency used by all later static calls. Containers already started
     * keep the factory they were built with.
     */
    public KafkaManager(KafkaTemplate<String, String> kafkaTemplate,
                        ConsumerFactory<String, String> consumerFactory,
                        int listenerConcurrency) {
        KafkaManager.kafkaTemplate = kafkaTemplate;
        KafkaManager.consumerFactory = consumerFactory;
        KafkaManager.listenerConcurrency = listenerConcurrency;
    }


    /**
     * 发送消息 (无partition key)
     *
     * @param topic   topic名称
     * @param message 消息内容 (String 则直接使用；其余类型自动转为 JSON 字符串)
     * @return 发送结果 future，可不处理
     */
    public static CompletableFuture<SendResult<String, String>> sendMessage(String topic, Object message) {
        // A null key leaves partition choice to the producer's partitioner, so messages sent this
        // way carry no per-key ordering.
        return sendMessage(topic, null, message);
    }

    /**
     * 发送消息 (带 partition key)
     * <p>
     * 同一 key 的消息会路由到同一 partition，可在消费端保证该 key 下的消息顺序消费。
     *
     * @param topic   topic名称
     * @param key     partition key，用于保证消息顺序 (同一 key 的消息存储和消费都在同一个 partition)
     * @param message 消息内容 (String 则直接使用；其余类型自动转为 JSON 字符串)
     * @return 发送结果 future，可不处理
     */
    public static CompletableFuture<SendResult<String, String>> sendMessage(String topic, String key, Object message) {
        // Returns null rather than a future, so callers that chain on the result must check for
        // null first.
        if (kafkaTemplate == null) {
            Ulog.error("kafka未初始化，发送消息失败 topic = " + topic +
                    "，请检查是否配置了spring.kafka.bootstrap-servers");
            return null;
        }
        if (topic == null || topic.isEmpty()) {
            Ulog.error("kafka发送消息失败，topic不能为空");
            return null;
        }
        // A String is sent unchanged, so "abc" goes out as abc rather than as a quoted JSON
        // string. Any other object, including null, is handed to JsonUtils.toJson.
        String msg = (message instanceof String) ? (String) message : JsonUtils.toJson(message);
        ProducerRecord<String, String> record = new ProducerRecord<>(topic, key, msg);

        // send returns at once, and the future completes later, when the broker acknowledges the
        // record or the send fails.
        CompletableFuture<SendResult<String, String>> future = kafkaTemplate.send(record);

        // 不阻塞发送线程，在回调中处理发送结果
        future.whenComplete((result, ex) -> {
            if (ex != null) {
                Ulog.error("kafka发送消息失败 topic = " + topic + "，原因：" + ex.getMessage());
            } else {
                // On normal completion ex is null and result is set, and the metadata reports the
                // partition actually chosen, for example the one the key hashed to.
                Ulog.info("kafka发送消息成功 topic = " + result.getRecordMetadata().topic()
                        + " | partition = " + result.getRecordMetadata().partition());
            }
        });

        // The same future is returned, so callers can attach their own handling; the logging
        // callback runs regardless.
        return future;
    }


    /**
     * 注册消息监听 (消费) — 后台线程异步消费消息
     * <p>
     * 同一 topic + groupId 重复注册会覆盖前一份监听。
     *
     * @param topic    topic名称
     * @param groupId  消费组ID
     * @param listener 消息处理回调 (在消费线程中被调用)；处理逻辑需自行保证幂等
     */
    public static synchronized void registerListener(String topic, String groupId, KafkaMessageListener listener) {
        // Input that StrUtils.isNull flags, or a null listener, is rejected with a log only; no
        // existing listener is removed and nothing is started.
        if (StrUtils.isNull(topic) || StrUtils.isNull(groupId) || listener == null) {
            Ulog.error("kafka注册监听失败，topic、groupId、listener均不能为空");
            return;
        }
        if (consumerFactory == null) {
            Ulog.error("kafka未初始化，注册监听失败 topic = " + topic +
                    "，请检查是否配置了spring.kafka.bootstrap-servers");
            return;
        }

        // 多次调用时只保留一次，先移除已存在的同订阅关系再注册
        removeListener(topic, groupId);

        // The container subscribes to this one topic, and setGroupId overrides any group.id that
        // was set in the consumer factory.
        ContainerProperties containerProps = new ContainerProperties(topic);
        containerProps.setGroupId(groupId);
        // 消息回调在消费线程中执行，业务处理失败仅输出错误日志，不影响其他消息的消费
        containerProps.setMessageListener((MessageListener<String, String>) record -> {
            // Catching here keeps an exception from one message from escaping the listener; the
            // failure is only logged, together with the group.
            try {
                listener.onMessage(record.topic(), record.key(), record.value());
            } catch (Exception ex) {
                Ulog.error("kafka消费消息处理失败 topic = " + record.topic() +
                        " | groupId = " + groupId + "，原因：" + ex.getMessage());
            }
        });

        ConcurrentMessageListenerContainer<String, String> container =
                new ConcurrentMessageListenerContainer<>(consumerFactory, containerProps);
        // The container name uses a dash while the map key uses a bar: topic orders and group g1
        // give the name orders-g1 and the key orders|g1.
        container.setBeanName(topic + "-" + groupId);
        // With concurrency 3, three consumers in the same group split the topic's partitions; any
        // consumers beyond the partition count stay idle.
        container.setConcurrency(listenerConcurrency);
        container.start();
        // Stored only after start returns, so a container whose start throws is never tracked.
        listenerContainers.put(containerKey(topic, groupId), container);
        Ulog.info("kafka注册监听成功 topic = " + topic + " | groupId = " + groupId +
                " | concurrency = " + listenerConcurrency);
    }


    /**
     * 移除指定 topic + groupId 的消息监听
     */
    public static void removeListener(String topic, String groupId) {
        // Invalid input is a silent no-op here, whereas registerListener logs it.
        if (StrUtils.isNull(topic) || StrUtils.isNull(groupId)) {
            return;
        }
        // remove looks up and untracks the container in one step; an unknown pair returns null and
        // nothing else happens.
        ConcurrentMessageListenerContainer<String, String> container =
                listenerContainers.remove(containerKey(topic, groupId));
        if (container == null) {
            return;
        }
        // registerListener relies on this stop to replace a subscription instead of running two
        // listeners for the same pair.
        container.stop();
        Ulog.info("kafka移除监听 topic = " + topic + " | groupId = " + groupId);
    }

    /**
     * 停止全部消息监听 (SpringBoot 关闭时自动调用)
     */
    public static void stopAllListeners() {
        if (listenerContainers.isEmpty()) {
            return;
        }
        // Every tracked container is stopped before the map is emptied, so later registrations
        // start from an empty registry.
        listenerContainers.forEach((key, container) -> container.stop());
        listenerContainers.clear();
        Ulog.info("kafka已停止全部监听");
    }

    //================================= 获取内部参数 =================================

    // 获取 kafkaTemplate
    public static KafkaTemplate<String, String> getKafkaTemplate() {
        // Returns null when the configuration beans were never created.
        return kafkaTemplate;
    }


    //================================= 内部复用方法 =================================

    private static String containerKey(String topic, String groupId) {
        // Because the key pairs topic with group, one topic can hold several listeners, provided
        // each uses a different group.
        return topic + "|" + groupId;
    }


    //================================= SpringBoot 流程处理 =================================

    @Override
    public void destroy() {
        // 关闭SpringBoot时自动调用，停止所有消费监听
        stopAllListeners();
    }
}
