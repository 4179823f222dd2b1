/*
 * getClasses supplies a single item binding AmqpMessage to AmqpMessageFormatter::logAmqpMessage at
 * position 0, while getAssignableFrom returns an empty list.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

@ApplicationScoped
@LogService(log = false)
public class LogParamValue_01e5144f_d51b_45c6_be5d_dd59d96f6a63 implements LogParamValue {

    @Override
    public List<Item> getClasses() {
        // A new list is built on each call, so callers never share it.
        List<Item> result = new ArrayList<>();
        result.add(item(0, AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));
        return result;
    }

    @Override
    public List<Item> getAssignableFrom() {
        // A new, empty, mutable list is returned on each call, so nothing is registered here.
        List<Item> result = new ArrayList<>();
        return result;
    }
}
