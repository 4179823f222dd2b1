/*
 * Application-scoped bean whose getClasses returns a single item pairing AmqpMessage with the
 * AmqpMessageFormatter::logAmqpMessage method reference, while getAssignableFrom returns no items.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

@ApplicationScoped
@LogService(log = false)
public class LogParamValue_a8535647_896a_44ea_aa27_4f2714da8ac6 implements LogParamValue {

    @Override
    public List<Item> getClasses() {
        List<Item> result = new ArrayList<>();
        // The item is built with 0 as its first argument, AmqpMessage.class and the formatter
        // method reference.
        result.add(item(0, AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));
        return result;
    }

    @Override
    public List<Item> getAssignableFrom() {
        // A new empty list is returned on each call, so this bean contributes no assignable-from
        // entries.
        List<Item> result = new ArrayList<>();
        return result;
    }
}
