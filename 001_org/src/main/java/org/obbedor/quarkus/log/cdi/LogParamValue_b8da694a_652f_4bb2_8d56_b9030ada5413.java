/*
 * Supplies one application-scoped CDI bean that pairs the AmqpMessage class with
 * AmqpMessageFormatter::logAmqpMessage in getClasses, while getAssignableFrom contributes nothing.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

@ApplicationScoped
@LogService(log = false)
public class LogParamValue_b8da694a_652f_4bb2_8d56_b9030ada5413 implements LogParamValue {

    @Override
    public List<Item> getClasses() {
        List<Item> result = new ArrayList<>();

        // Each call builds a new one-element list, so a caller that changes it does not affect
        // later calls.
        result.add(item(0, AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));
        return result;
    }

    @Override
    public List<Item> getAssignableFrom() {
        List<Item> result = new ArrayList<>();

        // The list is always empty, so this bean adds no assignable-from entries.
        return result;
    }

}
