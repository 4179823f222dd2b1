// Stand-in for the AMQP 1.0 broker the engine and the jobs share: an embedded ActiveMQ Artemis on 127.0.0.1.
package org.obbedor.rhpam.stubs;

import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.core.config.Configuration;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.ActiveMQServer;
import org.apache.activemq.artemis.core.server.ActiveMQServers;
import org.apache.activemq.artemis.core.settings.impl.AddressSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage: {@code BrokerLauncher [port]} (default 5673, as RabbitMQ holds 5672 here). Runs until killed.
 */
public final class BrokerLauncher {

    private static final Logger log = LoggerFactory.getLogger(BrokerLauncher.class);

    static final int DEFAULT_PORT = 5673;

    private static final String AUDIT_LEVEL = "org.slf4j.simpleLogger.log.org.apache.activemq.audit";

    private BrokerLauncher() {
    }

    /**
     * Starts the broker with an AMQP acceptor on 127.0.0.1:port; call {@code stop()} on the result to end it.
     */
    public static ActiveMQServer start(int port) throws Exception {
        // Anycast everywhere and no auto-delete: a message sent to a queue before its consumer
        // attaches waits there, as the engine's queues behave.
        AddressSettings settings = new AddressSettings()
                .setDefaultAddressRoutingType(RoutingType.ANYCAST)
                .setDefaultQueueRoutingType(RoutingType.ANYCAST)
                .setAutoCreateAddresses(true)
                .setAutoCreateQueues(true)
                .setAutoDeleteAddresses(false)
                .setAutoDeleteQueues(false);
        Configuration config = new ConfigurationImpl()
                .setPersistenceEnabled(false)
                .setSecurityEnabled(false)
                .setJMXManagementEnabled(false)
                .addAcceptorConfiguration("amqp", "tcp://127.0.0.1:" + port + "?protocols=AMQP")
                .addAddressSetting("#", settings);
        ActiveMQServer server = ActiveMQServers.newActiveMQServer(config, false);
        server.start();
        log.info("AMQP broker listening on 127.0.0.1:{}", port);
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        // The audit loggers write a line per message and link at INFO, which buries the rest.
        if (System.getProperty(AUDIT_LEVEL) == null) {
            System.setProperty(AUDIT_LEVEL, "warn");
        }
        ActiveMQServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
            } catch (Exception e) {
                log.warn("Broker did not stop cleanly", e);
            }
        }));
        Thread.currentThread().join();
    }
}
