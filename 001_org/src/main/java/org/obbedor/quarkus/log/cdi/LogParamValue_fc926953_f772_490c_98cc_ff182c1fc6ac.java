/*
 * Supplies an application-scoped bean that pairs the AmqpMessage type with a formatter method, for
 * use by parameter logging, and gives no assignable-type entries.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

@ApplicationScoped
@LogService(log = false)
public class LogParamValue_fc926953_f772_490c_98cc_ff182c1fc6ac implements  LogParamValue{

    public List<Item> getClasses(){
        List<Item> result = new ArrayList<>();
        // A new list is built on each call, holding this one exact-class entry.
        result.add(item(0,AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));
        return result;
    }

    public List<Item> getAssignableFrom(){
        // Always empty, so no entries are matched by assignability.
        List<Item> result = new ArrayList<>();
        return result;
    }

}
