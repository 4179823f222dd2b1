/*
 * Supplies one formatter entry for log parameters. getClasses maps AmqpMessage to
 * AmqpMessageFormatter::logAmqpMessage, and getAssignableFrom returns an empty list.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

@ApplicationScoped
@LogService(log = false)
public class LogParamValue_07a92086_5f59_4a80_bb2c_42f5915b17c7 implements LogParamValue {

    @Override
    public List<Item> getClasses() {
        List<Item> result = new ArrayList<>();
        result.add(item(0, AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));
        return result;
    }

    @Override
    public List<Item> getAssignableFrom() {
        List<Item> result = new ArrayList<>();
        // Returns an empty list, never null, so callers can iterate it directly.
        return result;
    }
}
