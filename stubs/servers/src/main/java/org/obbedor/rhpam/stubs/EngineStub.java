// Stand-in for the engine's side of the AMQP queues (the process engine host with its own work item
// handler and listeners): it sends one message to a queue and shows what arrives on a queue.
package org.obbedor.rhpam.stubs;

import io.vertx.amqp.AmqpClient;
import io.vertx.amqp.AmqpClientOptions;
import io.vertx.amqp.AmqpMessage;
import io.vertx.amqp.AmqpReceiverOptions;
import io.vertx.amqp.AmqpSender;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.messaging.AmqpValue;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.message.Message;

public final class EngineStub {

    static final String HOST = "127.0.0.1";

    private static final long TIMEOUT_SECONDS = 30;

    private static final Pattern LONG_VALUE = Pattern.compile("-?\\d+L?");

    private static final String USAGE = String.join("\n",
            "Usage (broker port from -Damqp.port, default " + BrokerLauncher.DEFAULT_PORT + "):",
            "  send <queue> <json-body> [KEY=VALUE ...]   send one message with these application properties",
            "  listen <queue> [seconds]                   print each message that arrives (default: forever)",
            "VALUE types: 42 or 42L -> Long, true/false -> Boolean, 'text' (single-quoted) -> String without",
            "the quotes, anything else -> String. Example: TKIT_PROCESS_INSTANCE_ID=42 FLAG=true CODE=\"'42'\"");

    /** One received message: its application properties (with their AMQP-decoded Java types) and its body. */
    public record Received(Map<String, Object> properties, String body) {
    }

    private EngineStub() {
    }

    /**
     * Sends one message to the queue, its body an AMQP string value, and waits until the broker accepted it.
     */
    public static void send(String host, int port, String queue, String body, Map<String, Object> properties) throws Exception {
        Vertx vertx = Vertx.vertx();
        AmqpClient client = AmqpClient.create(vertx, new AmqpClientOptions().setHost(host).setPort(port));
        try {
            AmqpSender sender = await(client.createSender(queue).toCompletionStage());
            // JsonObject keeps the map's values as they are, so a Long goes out as an AMQP long.
            AmqpMessage message = AmqpMessage.create()
                    .withBody(body)
                    .applicationProperties(new JsonObject(new LinkedHashMap<>(properties)))
                    .build();
            await(sender.sendWithAck(message).toCompletionStage());
        } finally {
            await(client.close().toCompletionStage());
            await(vertx.close().toCompletionStage());
        }
    }

    /**
     * Takes (accepts) messages from the queue until {@code max} arrived or the time is up, and returns them.
     */
    public static List<Received> receive(String host, int port, String queue, int max, Duration timeout) throws Exception {
        List<Received> received = Collections.synchronizedList(new ArrayList<>());
        consume(host, port, queue, max, timeout, received::add);
        return new ArrayList<>(received);
    }

    // A null timeout waits forever.
    private static void consume(String host, int port, String queue, int max, Duration timeout, Consumer<Received> onEach)
            throws Exception {
        Vertx vertx = Vertx.vertx();
        AmqpClient client = AmqpClient.create(vertx, new AmqpClientOptions().setHost(host).setPort(port));
        CountDownLatch done = new CountDownLatch(max);
        try {
            // Settled by hand: messages prefetched beyond max are released, so they stay on the queue.
            AmqpReceiverOptions options = new AmqpReceiverOptions().setAutoAcknowledgement(false);
            await(client.createReceiver(queue, options).toCompletionStage()).handler(message -> {
                if (done.getCount() == 0) {
                    message.released();
                    return;
                }
                onEach.accept(toReceived(message.unwrap()));
                message.accepted();
                done.countDown();
            });
            if (timeout == null) {
                done.await();
            } else {
                done.await(timeout.toMillis(), TimeUnit.MILLISECONDS);
            }
        } finally {
            await(client.close().toCompletionStage());
            await(vertx.close().toCompletionStage());
        }
    }

    private static Received toReceived(Message message) {
        Map<String, Object> properties = new LinkedHashMap<>();
        if (message.getApplicationProperties() != null) {
            message.getApplicationProperties().getValue().forEach((key, value) -> properties.put(String.valueOf(key), value));
        }
        String body = null;
        if (message.getBody() instanceof AmqpValue value) {
            body = String.valueOf(value.getValue());
        } else if (message.getBody() instanceof Data data) {
            Binary binary = data.getValue();
            body = new String(binary.getArray(), binary.getArrayOffset(), binary.getLength(), StandardCharsets.UTF_8);
        }
        return new Received(properties, body);
    }

    private static <T> T await(CompletionStage<T> stage) throws Exception {
        return stage.toCompletableFuture().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    static Object parseValue(String text) {
        if (LONG_VALUE.matcher(text).matches()) {
            return Long.valueOf(text.endsWith("L") ? text.substring(0, text.length() - 1) : text);
        }
        if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        }
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    private static void print(String queue, Received message) {
        StringBuilder line = new StringBuilder("Message on ").append(queue).append(':');
        message.properties().forEach((key, value) -> line.append("\n  ").append(key).append(" = ").append(value)
                .append(" (").append(value == null ? "null" : value.getClass().getName()).append(')'));
        line.append("\n  body: ").append(message.body());
        System.out.println(line);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("amqp.port", BrokerLauncher.DEFAULT_PORT);
        if (args.length >= 3 && args[0].equals("send")) {
            Map<String, Object> properties = new LinkedHashMap<>();
            for (int i = 3; i < args.length; i++) {
                int eq = args[i].indexOf('=');
                if (eq < 1) {
                    System.err.println("Not KEY=VALUE: " + args[i] + "\n" + USAGE);
                    System.exit(2);
                }
                properties.put(args[i].substring(0, eq), parseValue(args[i].substring(eq + 1)));
            }
            send(HOST, port, args[1], args[2], properties);
            System.out.println("Sent to " + args[1] + ": " + properties + " " + args[2]);
        } else if (args.length >= 2 && args[0].equals("listen")) {
            Duration timeout = args.length > 2 ? Duration.ofSeconds(Long.parseLong(args[2])) : null;
            System.out.println("Listening on " + args[1] + (timeout == null ? "" : " for " + args[2] + " s"));
            consume(HOST, port, args[1], Integer.MAX_VALUE, timeout, message -> print(args[1], message));
        } else {
            System.err.println(USAGE);
            System.exit(2);
        }
    }
}
