/*
 * Supplies one parameter formatter, pairing the AmqpMessage type with
 * AmqpMessageFormatter::logAmqpMessage, plus an empty list for assignable-type matches.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

@LogService(log = false)
@ApplicationScoped
public class LogParamValue_e83424c0_81cf_4efd_b27e_2846493ba7db implements org.obbedor.quarkus.log.cdi.LogParamValue {

    public List<Item> getClasses() {
        List<Item> result = new ArrayList<>();
        // A fresh list is built on each call, holding only this entry.
        result.add(item(0, AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));
        return result;
    }

    public List<Item> getAssignableFrom() {
        List<Item> result = new ArrayList<>();
        // Always empty, so this bean adds no formatter through assignable-type matching.
        return result;
    }

}
