/*
 * Supplies the logging layer with one parameter formatter, mapping AmqpMessage values to
 * AmqpMessageFormatter.logAmqpMessage, and supplies no assignable-type entries.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

@LogService(log = false)
@ApplicationScoped
public class LogParamValue_95698ee4_3a63_406a_b39f_397bfa63b3e9 implements LogParamValue {

    @Override
    public List<Item> getClasses() {
        // Each call builds a new list, so callers never share or alter a cached one.
        List<LogParamValue.Item> result = new ArrayList<>();
        result.add(item(0, AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));
        return result;
    }

    @Override
    public List<Item> getAssignableFrom() {
        // Always returns an empty list.
        List<LogParamValue.Item> result = new ArrayList<>();
        return result;
    }
}
