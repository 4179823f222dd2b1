/*
 * Publishes process-log events as JSON text on the tkitrhpamprocesslogaudit AMQP channel. Each
 * public method takes one concrete event type and hands it to emitEvent. emitEvent logs the event,
 * builds outgoing metadata with a creation time and an EVENT_TYPE property, serializes the event
 * with the shared CentralLogObjectMapper writer and passes the message to EmitterUtil.send. Any
 * exception on that path reaches the caller as a RhpamException with the FAILED_TO_EMIT_MSG_EVENT
 * code.
 */
package ext.api.centrallog.api;

import ext.api.centrallog.model.MessageEvent;
import ext.api.centrallog.model.NodeEndEvent;
import ext.api.centrallog.model.NodeStartEvent;
import ext.api.centrallog.model.OpenIncidentEvent;
import ext.api.centrallog.model.ProcessEndEvent;
import ext.api.centrallog.model.ProcessLogEvent;
import ext.api.centrallog.model.ProcessStartEvent;
import ext.api.centrallog.model.ResolvedIncidentEvent;

import io.smallrye.reactive.messaging.amqp.OutgoingAmqpMetadata;

import java.util.Date;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.transaction.Transactional;
import javax.validation.Valid;

import org.eclipse.microprofile.opentracing.Traced;
import org.eclipse.microprofile.reactive.messaging.Channel;
import org.eclipse.microprofile.reactive.messaging.Emitter;
import org.eclipse.microprofile.reactive.messaging.Message;
import org.eclipse.microprofile.reactive.messaging.Metadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.obbedor.rhpam.quarkus.messaging.common.RhpamException;
import org.obbedor.rhpam.quarkus.messaging.common.EmitterUtil;

@ApplicationScoped
@Transactional
@Traced
public class ProcessLogEventEmitter {

    private static final Logger log = LoggerFactory.getLogger(ProcessLogEventEmitter.class);

    /**
     * Channel for outgoing messages; each payload is the JSON string of one event.
     */
    @Inject
    @Channel("tkitrhpamprocesslogaudit")
    Emitter<String> emitter;

    /**
     * Overloads are picked by the event's static type at compile time, and each one delegates to
     * emitEvent unchanged.
     */
    public void emitProcessEvent(@Valid NodeStartEvent event) throws RhpamException {
        emitEvent(event);
    }

    public void emitProcessEvent(@Valid NodeEndEvent event) throws RhpamException {
        emitEvent(event);
    }

    public void emitProcessEvent(@Valid ProcessEndEvent event) throws RhpamException {
        emitEvent(event);
    }

    public void emitProcessEvent(@Valid ProcessStartEvent event) throws RhpamException {
        emitEvent(event);
    }

    public void emitProcessEvent(@Valid OpenIncidentEvent event) throws RhpamException {
        emitEvent(event);
    }

    public void emitMessageEvent(@Valid MessageEvent event) throws RhpamException {
        emitEvent(event);
    }

    /**
     * A null event or a null event type throws inside the try block, so it also surfaces as
     * RhpamException. The log line shows the type as null, and the metadata builder then fails on
     * name().
     */
    private void emitEvent(@Valid ProcessLogEvent event) throws RhpamException{
        try {
            log.info("Emit central log event type: {}, instanceId: {}, {}",
                    event.getProcessEventType(),
                    event.getProcessInstanceId(),
                    event.toPrettyString());
            // The event type goes out as a message property with the enum constant name, so a
            // receiver can read it without parsing the body. Creation time is milliseconds since
            // the epoch.
            OutgoingAmqpMetadata meta = OutgoingAmqpMetadata.builder()
                    .withCreationTime(new Date().getTime())
                    .withApplicationProperty("EVENT_TYPE", event.getProcessEventType().name())
                    .build();
            String eventPayload = CentralLogObjectMapper.writer.writeValueAsString(event);
            EmitterUtil.send(emitter, Message.of(eventPayload, Metadata.of(meta)));
        } catch (Exception exc) {
            // The original exception is kept as the cause, and the enum constant name is the error
            // code string.
            throw new RhpamException(ErrorCodes.FAILED_TO_EMIT_MSG_EVENT.name(), exc);
        }
    }

    public void emitProcessEvent(ResolvedIncidentEvent event) throws RhpamException {
        emitEvent(event);
    }

    /**
     * Codes are passed by name to RhpamException.
     */
    enum ErrorCodes{
        FAILED_TO_EMIT_MSG_EVENT
    }
}
