/*
 * Supplies, as an application-scoped CDI bean, a logging mapping that pairs the AmqpMessage type
 * with AmqpMessageFormatter::logAmqpMessage.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

@ApplicationScoped
@LogService(log = false)
public class LogParamValue_469cb1c7_8633_4e22_aeb9_80a0e1aa32cc implements LogParamValue {

    @Override
    public List<Item> getClasses() {
        List<Item> result = new ArrayList<>();

        result.add(item(0, AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));

        return result;
    }

    @Override
    public List<Item> getAssignableFrom() {
        // A new empty list is built on each call, so this bean adds no entries here.
        List<Item> result = new ArrayList<>();

        return result;
    }

}
