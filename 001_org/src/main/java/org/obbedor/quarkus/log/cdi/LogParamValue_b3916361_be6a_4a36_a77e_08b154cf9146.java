/*
 * An application-scoped bean that pairs AmqpMessage with AmqpMessageFormatter::logAmqpMessage for
 * logging, and offers no assignable-type entries.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

@ApplicationScoped
@LogService(log = false)
public class LogParamValue_b3916361_be6a_4a36_a77e_08b154cf9146 implements LogParamValue {

    @Override
    public List<Item> getClasses() {
        // Each call builds a new list, so callers never share one instance.
        List<Item> result = new ArrayList<>();
        result.add(item(0, AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));
        return result;
    }

    @Override
    public List<Item> getAssignableFrom() {
        List<Item> result = new ArrayList<>();
        // Always empty, so this bean adds no assignable-type entries.
        return result;
    }

}
