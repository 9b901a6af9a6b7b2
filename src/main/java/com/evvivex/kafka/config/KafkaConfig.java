/*
 * Builds the String producer factory, consumer factory, template and KafkaManager from the
 * project's KafkaProperties, and is ordered before Spring Boot's own Kafka auto-configuration. All
 * four beans exist only when spring.kafka.bootstrap-servers is set. Without that property, no
 * KafkaManager is built, so its static methods find null fields and only log. The template bean
 * takes the producer factory bean, and the manager bean takes the template and the consumer
 * factory, which fixes the order in which they are created.
 */
package com.evvivex.kafka.config;

import com.evvivex.kafka.KafkaManager;
import com.evvivex.utils.StrUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.kafka.KafkaAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.annotation.EnableKafka;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;

// 启用 kafka 配置
@Configuration
@EnableKafka
@ComponentScan(basePackages = "com.evvivex.kafka")
@AutoConfigureBefore(KafkaAutoConfiguration.class)
public class KafkaConfig {
    // kafka 自定义参数
    @Autowired
    private KafkaProperties kafkaProp;


    // 初始化 kafka
    @Bean
    @ConditionalOnProperty(name = "spring.kafka.bootstrap-servers")
    public ProducerFactory<String, String> producerFactory() {
        // The serializers are fixed to StringSerializer because KafkaManager turns every payload
        // into a String before sending.
        final Map<String, Object> props = new HashMap<>();
        props.put("bootstrap.servers", kafkaProp.getBootstrapServers());
        props.put("key.serializer", StringSerializer.class);
        props.put("value.serializer", StringSerializer.class);

        // acks and retries are set only when configured; otherwise the Kafka client defaults
        // apply.
        if (!StrUtils.isNull(kafkaProp.getProducer().getAcks())) {
            props.put("acks", kafkaProp.getProducer().getAcks());
        }
        if (!StrUtils.isNull(kafkaProp.getProducer().getRetries())) {
            // Integer.parseInt throws on a value such as "three", which fails creation of this
            // bean.
            props.put("retries", Integer.parseInt(kafkaProp.getProducer().getRetries()));
        }

        // Applied last, so a key in the free-form producer properties, such as acks, overrides the
        // value set above.
        props.putAll(kafkaProp.getProducer().getProperties());
        return new DefaultKafkaProducerFactory<>(props);
    }

    @Bean
    @ConditionalOnProperty(name = "spring.kafka.bootstrap-servers")
    public ConsumerFactory<String, String> consumerFactory() {
        final Map<String, Object> props = new HashMap<>();
        props.put("bootstrap.servers", kafkaProp.getBootstrapServers());
        props.put("key.deserializer", StringDeserializer.class);
        props.put("value.deserializer", StringDeserializer.class);

        // 仅在配置了时才设置
        if (!StrUtils.isNull(kafkaProp.getConsumer().getGroupId())) {
            // This is only a fallback, because every container created by registerListener sets
            // its own group id.
            props.put("group.id", kafkaProp.getConsumer().getGroupId());
        }
        if (!StrUtils.isNull(kafkaProp.getConsumer().getAutoOffsetReset())) {
            props.put("auto.offset.reset", kafkaProp.getConsumer().getAutoOffsetReset());
        }
        if (!StrUtils.isNull(kafkaProp.getConsumer().getEnableAutoCommit())) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; "yes" or "1"
            // become false.
            props.put("enable.auto.commit", Boolean.parseBoolean(kafkaProp.getConsumer().getEnableAutoCommit()));
        }

        // Applied last, so these free-form entries override any of the values set above.
        props.putAll(kafkaProp.getConsumer().getProperties());
        return new DefaultKafkaConsumerFactory<>(props);
    }

    @Bean
    @ConditionalOnProperty(name = "spring.kafka.bootstrap-servers")
    public KafkaTemplate<String, String> kafkaTemplate(ProducerFactory<String, String> producerFactory) {
        return new KafkaTemplate<>(producerFactory);
    }


    @Bean("evvivexKafkaManager")
    @ConditionalOnProperty(name = "spring.kafka.bootstrap-servers")
    public KafkaManager kafkaManager(KafkaTemplate<String, String> kafkaTemplate,
                                     ConsumerFactory<String, String> consumerFactory) {
        // Each container gets one consumer unless a concurrency is configured, and a configured
        // value must parse as an int or bean creation fails.
        int concurrency = 1;
        if (!StrUtils.isNull(kafkaProp.getListener().getConcurrency())) {
            concurrency = Integer.parseInt(kafkaProp.getListener().getConcurrency());
        }

        // Constructing the manager has the side effect of filling KafkaManager's static fields,
        // and that is what turns on its static send and listen methods.
        return new KafkaManager(kafkaTemplate, consumerFactory, concurrency);
    }
}
