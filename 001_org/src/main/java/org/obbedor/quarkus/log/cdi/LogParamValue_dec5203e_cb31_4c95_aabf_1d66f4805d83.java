/*
 * Supplies parameter value entries through the LogParamValue interface: one entry pairs the
 * AmqpMessage class with AmqpMessageFormatter::logAmqpMessage, and no entries are given for
 * assignable types.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

@LogService(log = false)
@ApplicationScoped
public class LogParamValue_dec5203e_cb31_4c95_aabf_1d66f4805d83 implements LogParamValue {

    @Override
    public List<LogParamValue.Item> getClasses() {
        List<LogParamValue.Item> result = new ArrayList<>();
        result.add(item(0, AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));
        return result;
    }

    @Override
    public List<LogParamValue.Item> getAssignableFrom() {
        // Builds a new empty list on each call, so callers always get an empty list here, never
        // null.
        List<LogParamValue.Item> result = new ArrayList<>();
        return result;
    }
}
