/*
 * Checks the static KafkaManager API end to end against an embedded KRaft broker. Each test starts
 * its own Spring context from KafkaExample, with the broker address and earliest offset reset.
 * Listeners push "key:value" strings into a blocking queue, and next() waits up to 30 seconds for
 * each one, so a lost delivery shows up as null instead of a hang. Each test uses its own topic,
 * because with earliest reset a new listener on a reused topic would also read older messages.
 * Negative checks first wait on the send future, then poll briefly to show nothing arrives.
 */
package com.evvivex.kafka;

import com.evvivex.kafka.config.KafkaConfig;
import com.evvivex.kafka.example.KafkaExample;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.test.context.EmbeddedKafka;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 示例应用加载 KafkaConfig 自动配置 + KafkaManager，每个测试使用自己的 Spring 上下文和 topic
 */
@EmbeddedKafka(kraft = true, bootstrapServersProperty = "spring.embedded.kafka.brokers")
class KafkaManagerTest {
    private static final String BROKER = "spring.kafka.bootstrap-servers=${spring.embedded.kafka.brokers}";

    /**
     * Earliest reset matters because a group may get its partitions after the first send. With
     * Kafka's default of latest, those early messages would be skipped.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(KafkaExample.class).withPropertyValues(BROKER, "spring.kafka.consumer.auto-offset-reset=earliest");

    private static KafkaMessageListener into(BlockingQueue<String> queue) {
        // A null key becomes the text "null" through string concatenation, which is what the
        // unkeyed assertions expect.
        return (topic, key, value) -> queue.add(key + ":" + value);
    }

    private static String next(BlockingQueue<String> queue) throws InterruptedException {
        // Returns null after 30 seconds instead of throwing, so a missing message fails the
        // assertion.
        return queue.poll(30, TimeUnit.SECONDS);
    }

    @Test
    void factoriesTakeTheSettingsAndFreeFormPropertiesOverrideThem() {
        // acks is set both ways to show the free-form map wins, so "all" is expected and not "1".
        // retries is expected as the Integer 3, while max.poll.records stays the string "5", so
        // only the named settings are converted.
        runner.withPropertyValues("spring.kafka.producer.acks=1", "spring.kafka.producer.retries=3",
                "spring.kafka.producer.properties.acks=all", "spring.kafka.consumer.group-id=g",
                "spring.kafka.consumer.enable-auto-commit=false",
                "spring.kafka.consumer.properties.max.poll.records=5").run(ctx -> {
            assertThat(ctx).hasSingleBean(KafkaManager.class);
            assertThat(ctx.getBean(ProducerFactory.class).getConfigurationProperties())
                    .containsEntry("acks", "all").containsEntry("retries", 3);
            assertThat(ctx.getBean(ConsumerFactory.class).getConfigurationProperties())
                    .containsEntry("group.id", "g").containsEntry("auto.offset.reset", "earliest")
                    .containsEntry("enable.auto.commit", false).containsEntry("max.poll.records", "5");
        });
    }

    @Test
    void withoutBootstrapServersNoManagerAndBadRetriesFailTheStart() {
        // Without KafkaAutoConfiguration, whose own binding of spring.kafka would refuse retries first
        ApplicationContextRunner bare = new ApplicationContextRunner().withConfiguration(
                AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class, KafkaConfig.class));
        // Without a bootstrap address the context still starts, but it has no KafkaManager.
        bare.run(ctx -> assertThat(ctx).hasNotFailed().doesNotHaveBean(KafkaManager.class));
        // With an address, retries=x makes creation of producerFactory fail, with
        // NumberFormatException as the root cause.
        bare.withPropertyValues(BROKER, "spring.kafka.producer.retries=x").run(ctx -> assertThat(ctx).getFailure()
                .hasMessageContaining("'producerFactory'").hasRootCauseInstanceOf(NumberFormatException.class));
    }

    @Test
    void sendWithoutKeyKeepsStringsAndWritesOtherObjectsAsJson() {
        runner.run(ctx -> {
            BlockingQueue<String> queue = new LinkedBlockingQueue<>();
            KafkaManager.registerListener("plain", "g", into(queue));
            KafkaManager.sendMessage("plain", "hello");
            KafkaManager.sendMessage("plain", Map.of("a", 1));
            // A String is sent as it is, while the Map goes through JSON and arrives as {"a":1}.
            assertThat(next(queue)).isEqualTo("null:hello");
            assertThat(next(queue)).isEqualTo("null:{\"a\":1}");
            // An empty topic is refused with a null return instead of a future.
            assertThat(KafkaManager.sendMessage("", "hello")).isNull();
        });
    }

    @Test
    void sendWithKeyKeepsTheKeyAndTheOrder() {
        runner.run(ctx -> {
            BlockingQueue<String> queue = new LinkedBlockingQueue<>();
            KafkaManager.registerListener("keyed", "g", into(queue));
            // All three use the same key and so go to one partition, which is why they must arrive
            // in send order.
            for (int i = 0; i < 3; i++) {
                KafkaManager.sendMessage("keyed", "k", "m" + i);
            }
            for (int i = 0; i < 3; i++) {
                assertThat(next(queue)).isEqualTo("k:m" + i);
            }
        });
    }

    @Test
    void registerReplacesTheSameGroupAndRefusesBadCalls() {
        runner.run(ctx -> {
            BlockingQueue<String> first = new LinkedBlockingQueue<>();
            BlockingQueue<String> second = new LinkedBlockingQueue<>();
            KafkaManager.registerListener("replaced", "g", into(first));
            // A second registration for the same topic and group replaces the first. The
            // empty-group and null-listener calls after it are expected to be ignored, so only
            // second receives "m" and first stays empty.
            KafkaManager.registerListener("replaced", "g", into(second));
            KafkaManager.registerListener("replaced", "", into(first));
            KafkaManager.registerListener("replaced", "g", null);
            KafkaManager.sendMessage("replaced", "m");
            assertThat(next(second)).isEqualTo("null:m");
            assertThat(first).isEmpty();
        });
    }

    @Test
    void listenerThatThrowsDoesNotStopTheNextMessage() {
        runner.run(ctx -> {
            BlockingQueue<String> queue = new LinkedBlockingQueue<>();
            KafkaManager.registerListener("throwing", "g", (topic, key, value) -> {
                queue.add(value);
                // The listener records "bad" before it throws, so the second assertion proves the
                // consumer moved on after the exception.
                if (value.equals("bad")) {
                    throw new IllegalStateException("bad");
                }
            });
            KafkaManager.sendMessage("throwing", "bad");
            KafkaManager.sendMessage("throwing", "good");
            assertThat(next(queue)).isEqualTo("bad");
            assertThat(next(queue)).isEqualTo("good");
        });
    }

    @Test
    void removedListenerGetsNoMoreMessages() {
        runner.run(ctx -> {
            BlockingQueue<String> queue = new LinkedBlockingQueue<>();
            KafkaManager.registerListener("removed", "g", into(queue));
            KafkaManager.sendMessage("removed", "a");
            assertThat(next(queue)).isEqualTo("null:a");
            KafkaManager.removeListener("removed", "g");
            // get() waits until the broker has the record, so the 2-second poll checks a delivery
            // that would already have happened, not a send still in flight.
            KafkaManager.sendMessage("removed", "b").get();
            assertThat(queue.poll(2, TimeUnit.SECONDS)).isNull();
        });
    }

    @Test
    void closingTheContextStopsEveryListener() {
        // The queue is created outside both runs so that it outlives the first context.
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        runner.run(ctx -> {
            KafkaManager.registerListener("stopped", "a", into(queue));
            KafkaManager.registerListener("stopped", "b", into(queue));
            // Groups a and b each get their own copy of x, hence two takes.
            KafkaManager.sendMessage("stopped", "x");
            assertThat(next(queue)).isEqualTo("null:x");
            assertThat(next(queue)).isEqualTo("null:x");
        });
        // The second context makes no registrations, so y could reach the queue only through a
        // listener left running from the first context.
        runner.run(ctx -> {
            KafkaManager.sendMessage("stopped", "y").get();
            assertThat(queue.poll(2, TimeUnit.SECONDS)).isNull();
        });
    }
}
