/*
 * Registers one parameter formatter, for AMQP messages, as an application-scoped bean: getClasses
 * returns a single-entry list pairing that message class with its formatting method, while
 * getAssignableFrom returns an empty list.
 */
package org.obbedor.quarkus.log.cdi;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
@LogService(log = false)
public class LogParamValue_44b98940_bdfc_440d_a4db_a06c342085fa implements org.obbedor.quarkus.log.cdi.LogParamValue {

    @Override
    public List<LogParamValue.Item> getClasses() {
        // A new list is built on each call, so a caller that changes the returned list does not
        // affect later calls.
        List<LogParamValue.Item> result = new ArrayList<>();
        result.add(item(0, io.smallrye.reactive.messaging.amqp.AmqpMessage.class, org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter::logAmqpMessage));
        return result;
    }

    @Override
    public List<LogParamValue.Item> getAssignableFrom() {
        // No entries are registered here, so callers always get an empty list.
        List<LogParamValue.Item> result = new ArrayList<>();
        return result;
    }

}
