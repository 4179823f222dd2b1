/*
 * Supplies an application-scoped bean that links the AmqpMessage type to a log-parameter
 * formatter; one list carries that single entry, while the assignable-from list stays empty.
 */
package org.obbedor.quarkus.log.cdi;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.logging.AmqpMessageFormatter;

/**
 * Registers the log parameter formatter for AMQP messages.
 */
@ApplicationScoped
@LogService(log = false)
public class LogParamValue_9e49f6ce_7f33_4997_b8d7_14458d6195c9 implements LogParamValue {

	@Override
	public List<Item> getClasses() {
		List<Item> result = new ArrayList<>();
		// Pairs AmqpMessage with the AmqpMessageFormatter::logAmqpMessage method reference through
		// item.
		result.add(item(0, AmqpMessage.class, AmqpMessageFormatter::logAmqpMessage));
		return result;
	}

	@Override
	public List<Item> getAssignableFrom() {
		List<Item> result = new ArrayList<>();
		// A fresh empty list is returned on each call, so this bean adds no assignable-from
		// entries.
		return result;
	}
}
