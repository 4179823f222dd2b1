/*
 * Supplies an application-scoped LogParamValue bean that pairs the AmqpMessage class with
 * AmqpMessageFormatter::logAmqpMessage and registers nothing by assignability.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

@ApplicationScoped
@LogService(log = false)
public class LogParamValue_8f95f05c_2b37_4e36_9b93_59a1617180a4 implements LogParamValue {

    public List<Item> getClasses() {
        List<Item> result = new ArrayList<>();
        result.add(item(0, AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));
        return result;
    }

    /**
     * Builds and returns a new empty list on each call, so no type is matched by assignability.
     */
    public List<Item> getAssignableFrom() {
        List<Item> result = new ArrayList<>();
        return result;
    }
}
