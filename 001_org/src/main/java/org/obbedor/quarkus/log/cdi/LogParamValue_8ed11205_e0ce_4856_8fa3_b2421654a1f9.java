/*
 * Application-scoped bean that supplies logging entries pairing the exact AmqpMessage class with
 * its formatter method, and no assignable-type entries.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

@LogService(log = false)
@ApplicationScoped
public class LogParamValue_8ed11205_e0ce_4856_8fa3_b2421654a1f9 implements LogParamValue {

    @Override
    public List<Item> getClasses() {

        List<LogParamValue.Item> result = new ArrayList<>();

        // Each call builds a fresh list, so callers may modify the result without affecting later
        // calls.
        result.add(
                item(0,
                        AmqpMessage.class,
                        AmqpMessageFormatter::logAmqpMessage));

        return result;
    }

    @Override
    public List<Item> getAssignableFrom() {

        List<LogParamValue.Item> result = new ArrayList<>();


        // Always empty, so subtypes get no entry from this bean.
        return result;
    }

}
