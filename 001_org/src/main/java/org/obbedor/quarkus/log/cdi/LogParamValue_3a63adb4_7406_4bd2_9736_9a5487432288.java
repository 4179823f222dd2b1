/*
 * Supplies, as an application-scoped bean, one item pairing AmqpMessage with
 * AmqpMessageFormatter.logAmqpMessage, and an empty list for assignable types.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

@ApplicationScoped
@LogService(log = false)
public class LogParamValue_3a63adb4_7406_4bd2_9736_9a5487432288 implements LogParamValue {

    @Override
    public List<Item> getClasses() {
        // A new list is built on each call, so callers changing it never affect later results.
        List<Item> result = new ArrayList<>();
        result.add(item(0, AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));
        return result;
    }

    @Override
    public List<Item> getAssignableFrom() {
        // Returns an empty list rather than null, so callers can iterate without a null check.
        List<Item> result = new ArrayList<>();
        return result;
    }
}
