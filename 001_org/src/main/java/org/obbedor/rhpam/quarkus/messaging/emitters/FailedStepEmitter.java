package org.obbedor.rhpam.quarkus.messaging.emitters;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;
import io.smallrye.reactive.messaging.amqp.OutgoingAmqpMetadata;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.eclipse.microprofile.opentracing.Traced;
import org.eclipse.microprofile.reactive.messaging.Channel;
import org.eclipse.microprofile.reactive.messaging.Emitter;
import org.eclipse.microprofile.reactive.messaging.Message;
import org.obbedor.quarkus.log.cdi.LogExclude;
import org.obbedor.rhpam.quarkus.messaging.common.MessageUtil;
import org.obbedor.rhpam.quarkus.messaging.model.AdditionalErrorInfo;
import org.obbedor.rhpam.quarkus.messaging.common.EmitterUtil;

/**
 * Sends a work item that failed for good to the failed-step queue.
 */
@ApplicationScoped
@Traced
public class FailedStepEmitter {

    /**
     * Read by RetryStepService, which sends a retried work item back to this address.
     */
    static final String ORIG_QUEUE = "ORIG_QUEUE";

    @Inject
    @Channel("tkitrhpamfailedstepoutgoing")
    Emitter<String> emitter;

    /**
     * The work item's body and all its properties, with the error and the address it came from.
     * The address is unused: the message goes to the channel's own queue.
     */
    public void sendToFailedStepQueue(@LogExclude AmqpMessage<String> message, String address,
                                      AdditionalErrorInfo info, String errorCode) {
        OutgoingAmqpMetadata metadata = OutgoingAmqpMetadata.builder()
                .withApplicationProperties(message.getApplicationProperties().copy())
                .withApplicationProperty(MessageUtil.FAILED_STEP_ERROR_CODE, errorCode)
                .withApplicationProperty(MessageUtil.FAILED_STEP_ERROR_MSG, info.getErrorMessage())
                .withApplicationProperty(MessageUtil.FAILED_STEP_DEEP_LINK, info.getDeepLink())
                .withApplicationProperty(ORIG_QUEUE, message.getAddress())
                .build();
        EmitterUtil.send(emitter, Message.of(message.getPayload()).addMetadata(metadata));
    }
}
