package org.obbedor.rhpam.quarkus.logging;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

/**
 * How an AmqpMessage parameter reads in a log line.
 */
public final class AmqpMessageFormatter {

    private AmqpMessageFormatter() {
    }

    /**
     * Address and application properties only: the body is the service's own data and stays out
     * of the log.
     */
    public static String logAmqpMessage(Object value) {
        if (!(value instanceof AmqpMessage)) {
            return String.valueOf(value);
        }
        AmqpMessage<?> message = (AmqpMessage<?>) value;
        return "AmqpMessage(address=" + message.getAddress() + ", properties=" + message.getApplicationProperties() + ")";
    }
}
