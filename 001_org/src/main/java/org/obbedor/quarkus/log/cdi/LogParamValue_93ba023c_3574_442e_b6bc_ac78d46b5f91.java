/*
 * Supplies, as an application-scoped bean marked `log = false`, one exact-class entry pairing
 * `AmqpMessage` with `AmqpMessageFormatter::logAmqpMessage`, and no assignable-from entries.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

@ApplicationScoped
@LogService(log = false)
public class LogParamValue_93ba023c_3574_442e_b6bc_ac78d46b5f91 implements LogParamValue {

    @Override
    public List<Item> getClasses() {
        // A new list is built on each call, so callers may change it freely.
        List<Item> result = new ArrayList<>();
        result.add(item( 0, AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage ));
        return result;
    }

    @Override
    public List<Item> getAssignableFrom() {
        // Left empty, so this bean contributes no assignable-from entries.
        List<Item> result = new ArrayList<>();
        
        return result;
    }

}
