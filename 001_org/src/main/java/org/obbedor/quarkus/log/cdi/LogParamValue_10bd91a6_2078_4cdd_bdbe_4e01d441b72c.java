/*
 * Registers one formatter, AmqpMessageFormatter::logAmqpMessage, for AmqpMessage parameters
 * through getClasses, while getAssignableFrom registers nothing.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

@ApplicationScoped
@LogService(log = false)
public class LogParamValue_10bd91a6_2078_4cdd_bdbe_4e01d441b72c implements LogParamValue {

    @Override
    public List<Item> getClasses() {
        // Each call builds a new mutable list, so a caller changing it does not affect later
        // calls.
        List<LogParamValue.Item> result = new ArrayList<>();
        result.add(item(0, AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));
        return result;
    }

    @Override
    public List<Item> getAssignableFrom() {
        // Returns an empty list rather than null, so callers can iterate it without checking.
        List<LogParamValue.Item> result = new ArrayList<>();
        return result;
    }
}
