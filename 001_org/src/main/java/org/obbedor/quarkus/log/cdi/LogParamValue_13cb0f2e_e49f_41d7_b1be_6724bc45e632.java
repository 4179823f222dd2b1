/*
 * Application-scoped bean that gives log-parameter entries, pairing AmqpMessage with
 * AmqpMessageFormatter::logAmqpMessage and returning no assignable-from entries.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

@ApplicationScoped
@LogService(log = false)
public class LogParamValue_13cb0f2e_e49f_41d7_b1be_6724bc45e632 implements LogParamValue {

    public List<Item> getClasses() {
        // Each call builds a new list with one AmqpMessage entry.
        List<Item> result = new ArrayList<>();
        result.add(item(0, AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));
        return result;
    }

    public List<Item> getAssignableFrom() {
        // Always a new, empty list.
        List<Item> result = new ArrayList<>();
        return result;
    }
}
