/*
 * Publishes, as an application-scoped bean, one item that pairs AmqpMessage with
 * AmqpMessageFormatter's logging method, plus an empty second list.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

@ApplicationScoped
@LogService(log = false)
public class LogParamValue_c3064dee_079f_4d88_a218_bbf78193143e implements LogParamValue {

     public List<Item> getClasses() {
         List<Item> result = new ArrayList<>();
         // A new list is built on each call, so a caller changing it does not affect later calls.
         result.add(item(0, AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));
         return result;
     }

     public List<Item> getAssignableFrom() {
         // Always empty but modifiable.
         List<Item> result = new ArrayList<>();
         return result;
    }
}
