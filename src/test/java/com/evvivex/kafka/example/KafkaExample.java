/*
 * Starts a one-broker embedded KRaft cluster, boots this Spring application against it, and uses
 * KafkaManager to send the command-line messages to one topic while a listener prints what it
 * receives. A semaphore counts deliveries: each accepted send adds one to the expected total, and
 * the main thread waits up to 30 seconds for that many. The finally block closes the context
 * before destroying the broker, so the Kafka clients shut down while the broker is still up.
 */
package com.evvivex.kafka.example;

import com.evvivex.kafka.KafkaManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/**
 * 示例：在内嵌 kafka broker 上通过 KafkaManager 收发消息
 * <p>
 * 参数：topic 消息1 消息2 ... (key=value 形式的消息带 partition key 发送)
 */
@SpringBootApplication
public class KafkaExample {

    public static void main(String[] args) throws Exception {
        EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 1);
        // afterPropertiesSet starts the broker, and its address is only usable after that.
        broker.afterPropertiesSet();
        ConfigurableApplicationContext context = SpringApplication.run(KafkaExample.class,
                "--spring.kafka.bootstrap-servers=" + broker.getBrokersAsString(),
                "--spring.kafka.consumer.auto-offset-reset=earliest");
        try {
            // args[0] must exist. With no arguments this throws inside the try, and the finally
            // block still shuts everything down.
            String topic = args[0];
            List<String> messages = Arrays.asList(args).subList(1, args.length);
            Semaphore received = new Semaphore(0);
            KafkaManager.registerListener(topic, "example", (t, key, value) -> {
                System.out.println("received topic=" + t + " key=" + key + " value=" + value);
                received.release();
            });

            int sent = 0;
            for (String message : messages) {
                // A "key=value" message is split at the first '=', so "a=b=c" sends key a with
                // value b=c. Text without '=' is sent without a key.
                int eq = message.indexOf('=');
                sent += count(eq < 0 ? KafkaManager.sendMessage(topic, message)
                        : KafkaManager.sendMessage(topic, message.substring(0, eq), message.substring(eq + 1)));
            }
            // The whole list is also sent as one extra message and counted like the others. For
            // example, the args "t x k=y" expect three deliveries.
            sent += count(KafkaManager.sendMessage(topic, messages));

            // tryAcquire needs all the permits at once. On timeout it reports how many had
            // arrived.
            if (!received.tryAcquire(sent, 30, TimeUnit.SECONDS)) {
                System.out.println("timed out: received " + received.availablePermits() + " of " + sent);
            }
            KafkaManager.removeListener(topic, "example");
        } finally {
            context.close();
            broker.destroy();
        }
    }

    // 发送结果为 null 时说明未发送
    private static int count(Object future) {
        // A null return means the send was refused, so it must not raise the count the semaphore
        // waits for.
        if (future == null) {
            System.out.println("not sent: sendMessage returned null");
            return 0;
        }
        return 1;
    }
}
