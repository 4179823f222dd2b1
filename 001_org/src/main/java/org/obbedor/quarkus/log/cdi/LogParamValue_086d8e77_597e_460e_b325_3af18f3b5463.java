/*
 * Supplies, as an application-scoped bean, one log parameter formatter that pairs AmqpMessage with
 * AmqpMessageFormatter::logAmqpMessage through getClasses, while getAssignableFrom contributes
 * nothing.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

/**
 * The log parameter value formatters for AMQP messages.
 */
@ApplicationScoped
@LogService(log = false)
public class LogParamValue_086d8e77_597e_460e_b325_3af18f3b5463 implements LogParamValue {

    @Override
    public List<Item> getClasses() {

        // Each call builds a fresh list holding this single entry.
        List<Item> result = new ArrayList<>();
        result.add(item(0, AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));
        return result;
    }

    @Override
    public List<Item> getAssignableFrom() {

        // Returns a new empty list on every call.
        List<Item> result = new ArrayList<>();
        return result;
    }

}
