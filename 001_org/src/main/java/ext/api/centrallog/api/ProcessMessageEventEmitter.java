/*
 * Serializes a validated message event to a JSON string with a shared writer and sends it as a
 * message on the process-log-events channel. The bean is application scoped and runs each call in
 * a transaction.
 */
package ext.api.centrallog.api;

import com.fasterxml.jackson.core.JsonProcessingException;

import ext.api.centrallog.model.MessageEvent;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.transaction.Transactional;
import javax.validation.Valid;

import org.eclipse.microprofile.reactive.messaging.Channel;
import org.eclipse.microprofile.reactive.messaging.Emitter;
import org.eclipse.microprofile.reactive.messaging.Message;
import org.obbedor.rhpam.quarkus.messaging.common.EmitterUtil;

@ApplicationScoped
@Transactional
public class ProcessMessageEventEmitter {
    /**
     * One emitter instance is shared by all calls, since the bean is application scoped.
     */
    @Inject
    @Channel("jms.queue.process-log-events")
    Emitter<String> emitter;

    public void emitProcessMessageEvent(@Valid MessageEvent event) throws JsonProcessingException {
        // If serialization fails, the JsonProcessingException propagates and nothing is sent.
        String eventPayload = CentralLogObjectMapper.writer.writeValueAsString(event);
        EmitterUtil.send(emitter, Message.of(eventPayload));
    }
    enum ErrorCodes {
        FAILED_TO_EMIT_MSG_EVENT;
    }
}
