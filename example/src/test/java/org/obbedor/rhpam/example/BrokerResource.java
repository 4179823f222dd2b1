/*
 * Test resource for the embedded broker. start picks a free loopback port, launches the Artemis
 * broker on it and opens a Vert.x AMQP client. It then attaches receivers that copy every message
 * from the audit queue and the command queue into the two static lists, and returns config that
 * points the application's AMQP connection at that port. The static lists, port and broker are
 * read by AmqpTestBase and the tests while the application writes. stop closes Vert.x, stops the
 * broker and clears both lists, so the next start begins empty.
 */
package org.obbedor.rhpam.example;

import io.quarkus.test.common.QuarkusTestResourceLifecycleManager;
import io.vertx.amqp.AmqpClient;
import io.vertx.amqp.AmqpClientOptions;
import io.vertx.amqp.AmqpReceiver;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.core.server.ActiveMQServer;
import org.obbedor.rhpam.stubs.BrokerLauncher;
import org.obbedor.rhpam.stubs.EngineStub;

/**
 * The embedded broker on a free port, and the engine's side of the two queues the application writes to:
 * everything that arrives on the central log and on the command queue is kept here for the tests to read.
 */
public class BrokerResource implements QuarkusTestResourceLifecycleManager {

    static final String HOST = "127.0.0.1";

    /**
     * Copy-on-write because the Vert.x handlers add to it on their own thread while the tests
     * stream over it.
     */
    static final List<EngineStub.Received> CENTRAL_LOG = new CopyOnWriteArrayList<>();

    static final List<EngineStub.Received> COMMANDS = new CopyOnWriteArrayList<>();

    /**
     * Set by start before the broker launches and read by EngineStub calls in the tests.
     */
    static int port;

    /**
     * Static so that the static dropped method can query its queues.
     */
    private static ActiveMQServer broker;

    private Vertx vertx;

    @Override
    public Map<String, String> start() {
        // Port 0 lets the OS pick a free port. The socket is closed at once so that the broker can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            port = socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        try {
            // The broker must be running before the client below can attach receivers.
            broker = BrokerLauncher.start(port);
            vertx = Vertx.vertx();
            AmqpClient client = AmqpClient.create(vertx, new AmqpClientOptions().setHost(HOST).setPort(port));
            collect(client, "tkitrhpamprocesslogaudit", CENTRAL_LOG);
            collect(client, "tkitrhpamjbpmcommands", COMMANDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Test port 0 gives the test HTTP server a random port too. The ActiveMQ category is
        // raised to ERROR to quiet the broker's logging.
        return Map.of("amqp-host", HOST, "amqp-port", String.valueOf(port),
                "quarkus.http.test-port", "0",
                "quarkus.log.category.\"org.apache.activemq\".level", "ERROR");
    }

    /** How many messages the broker dropped from the queue as rejected or delivered too often. */
    static long dropped(String queue) {
        // Throws if the queue has not been created yet, so it is called only for queues the
        // application already uses.
        return broker.locateQueue(SimpleString.toSimpleString(queue)).getMessagesKilled();
    }

    private static void collect(AmqpClient client, String queue, List<EngineStub.Received> into) throws Exception {
        // Blocks up to 30 seconds for the receiver to attach, so start does not return before the
        // queue is being drained.
        AmqpReceiver receiver = client.createReceiver(queue).toCompletionStage().toCompletableFuture()
                .get(30, TimeUnit.SECONDS);
        receiver.handler(message -> {
            JsonObject properties = message.applicationProperties();
            // A message without application properties gets an empty map, so property filters in
            // the tests need no null check.
            into.add(new EngineStub.Received(properties == null ? Map.of() : properties.getMap(), message.bodyAsString()));
        });
    }

    @Override
    public void stop() {
        try {
            vertx.close().toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
            broker.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Cleared after the broker stops, so a later start under another test profile sees only
        // its own messages.
        CENTRAL_LOG.clear();
        COMMANDS.clear();
    }
}
