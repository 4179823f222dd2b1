/*
 * Supplies an application-scoped bean whose class list pairs AmqpMessage with the
 * AmqpMessageFormatter::logAmqpMessage method reference under the number 0, and whose
 * assignable-from list is empty.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

@ApplicationScoped
@LogService(log = false)
public class LogParamValue_bdd79434_2ee5_40e9_8b93_4a681fa0f2a3 implements LogParamValue {

    @Override
    public List<Item> getClasses() {
        // A new list is built on each call, so changes a caller makes never carry over to later
        // calls.
        List<Item> result = new ArrayList<>();
        result.add(item(0, AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));
        return result;
    }

    @Override
    public List<Item> getAssignableFrom() {
        List<Item> result = new ArrayList<>();
        // This is an empty list rather than null, so callers can iterate it directly.
        return result;
    }

}
