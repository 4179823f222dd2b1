/*
 * Declares a CDI bean that tells the logging layer how to render method parameters: AmqpMessage
 * values go through AmqpMessageFormatter::logAmqpMessage, and no type-hierarchy rules are
 * supplied.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

@ApplicationScoped
@LogService(log = false)
public class LogParamValue_d55176e4_f963_4995_88fa_c2b4f5f0d98c implements LogParamValue {

    @Override
    public List<Item> getClasses() {
        List<Item> result = new ArrayList<>();
        // Matches AmqpMessage by exact class.
        result.add(item(0, AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));
        return result;
    }

    @Override
    public List<Item> getAssignableFrom() {
        List<Item> result = new ArrayList<>();
        // An empty list adds no assignable-from matches.
        return result;
    }

}
