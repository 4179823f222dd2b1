/*
 * Sends JSON messages to the tkitrhpamjbpmcommands channel through one injected emitter.
 * notifyJBPM turns a step execution result into a complete-work-item command and carries over the
 * incoming AMQP message's application properties. emit forwards a message that is already built.
 * Both paths hand the message to EmitterUtil.send.
 */
package org.obbedor.rhpam.quarkus.messaging.emitters;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;
import io.smallrye.reactive.messaging.amqp.OutgoingAmqpMetadata;

import java.io.IOException;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.eclipse.microprofile.opentracing.Traced;
import org.eclipse.microprofile.reactive.messaging.Channel;
import org.eclipse.microprofile.reactive.messaging.Emitter;
import org.eclipse.microprofile.reactive.messaging.Message;
import org.obbedor.quarkus.log.cdi.LogExclude;
import org.obbedor.quarkus.log.cdi.LogService;
import org.obbedor.rhpam.quarkus.messaging.common.MessageUtil;
import org.obbedor.rhpam.quarkus.messaging.model.CommandType;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecution;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecutionResult;
import org.obbedor.rhpam.quarkus.messaging.common.EmitterUtil;

@ApplicationScoped
@Traced
public class JbpmMessageEmitter {

    @Inject
    @Channel("tkitrhpamjbpmcommands")
    Emitter<String> emitter;

    /**
     * Uses the given AmqpMessage to send the request as message (JSON)
     */
    public void notifyJBPM(ProcessStepExecution execution, @LogExclude AmqpMessage<String> message,
        ProcessStepExecutionResult result)
        throws IOException {

        // These entries go into the result's own parameter map. The caller therefore sees them
        // afterwards, and they become part of the serialized body.
        result.getParameters().put("TKIT_RESOLUTION_STATUS", result.getStatus().name());
        result.getParameters().put("TKIT_CORRELATION_ID", execution.getCorrelationId());

        // The outgoing message gets the incoming message's application properties, with TKIT_CMD
        // added as COMPLETE_WORK_ITEM.
        OutgoingAmqpMetadata meta = OutgoingAmqpMetadata.builder()
            .withApplicationProperties(message.getApplicationProperties())
            .withApplicationProperty("TKIT_CMD", CommandType.COMPLETE_WORK_ITEM.name()).build();

        // Only the parameter map is serialized as the body. Neither the execution nor the incoming
        // message's payload is sent.
        Message<String> toEmit = Message.of(MessageUtil.serializeBody(result.getParameters()));
        toEmit = toEmit.addMetadata(meta);

        EmitterUtil.send(emitter, toEmit);
    }

    /**
     * Logging of this call is switched off through LogService. The message goes out exactly as
     * given, with no metadata or parameters added.
     */
    @LogService(log = false)
    public void emit(Message<String> toEmit) {
        EmitterUtil.send(emitter, toEmit);
    }

}
