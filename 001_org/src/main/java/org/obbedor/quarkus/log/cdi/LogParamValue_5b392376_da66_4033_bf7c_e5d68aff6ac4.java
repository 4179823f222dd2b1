/*
 * Supplies CDI application-scoped log value entries: one pairs AmqpMessage with
 * AmqpMessageFormatter::logAmqpMessage, and the assignable-from list stays empty.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

/**
 * The implementation of the log value extension
 */
@ApplicationScoped
@LogService(log = false)
public class LogParamValue_5b392376_da66_4033_bf7c_e5d68aff6ac4 implements LogParamValue {

    public List<Item> getClasses() {
        // Each call builds a fresh list, so a caller can modify the result without affecting later
        // calls.
        List<Item> result = new ArrayList<>();
        result.add(item(0, AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));
        return result;
    }

    public List<Item> getAssignableFrom() {
        // No entries are registered here, so every call returns a new empty, modifiable list.
        List<Item> result = new ArrayList<>();
        return result;
    }
}
