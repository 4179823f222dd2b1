/*
 * Supplies, as an application-scoped bean, one log parameter entry that pairs the exact
 * AmqpMessage class with AmqpMessageFormatter::logAmqpMessage, and no assignable-from entries.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

@LogService(log = false)
@ApplicationScoped
public class LogParamValue_f09d4c39_13c4_44d6_abeb_2d2807512301 implements LogParamValue {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Item> getClasses() {
        // A new list is built on every call.
        List<Item> result = new ArrayList<>();
        result.add(item(0 , AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));
		return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Item> getAssignableFrom() {
        // Always returns a new empty list, so no subtype matches are declared.
        List<Item> result = new ArrayList<>();
		return result;
    }

}
