/*
 * Sends signal commands to process instances. sendMessage puts the command type, deployment,
 * instance id, signal name and data into AMQP application properties, then hands the message to
 * JbpmMessageEmitter for the engine's command channel.
 */
package org.obbedor.rhpam.quarkus.process;

import io.smallrye.reactive.messaging.amqp.OutgoingAmqpMetadata;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.eclipse.microprofile.opentracing.Traced;
import org.eclipse.microprofile.reactive.messaging.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.obbedor.rhpam.quarkus.messaging.common.MessageUtil;
import org.obbedor.rhpam.quarkus.messaging.emitters.JbpmMessageEmitter;
import org.obbedor.rhpam.quarkus.messaging.model.CommandType;

/**
 * Commands to process instances in the engine, sent on its command channel.
 */
@ApplicationScoped
@Traced
public class ProcessService {

    private static final Logger log = LoggerFactory.getLogger(ProcessService.class);

    @Inject
    JbpmMessageEmitter jbpmMessageEmitter;

    /**
     * Signals the process instance; the data goes as the signal's event, in the body and in
     * TKIT_SIGNAL_DATA.
     */
    public void sendMessage(String deploymentId, Long processInstanceId, String signalName, String data) {
        // PROP_CMD set to SIGNAL, and not COMPLETE_WORK_ITEM, selects the signal command. The
        // deployment id and process instance id pick the target instance, and the signal id names
        // the signal.
        OutgoingAmqpMetadata meta = OutgoingAmqpMetadata.builder()
                .withApplicationProperty(MessageUtil.PROP_CMD, CommandType.SIGNAL.name())
                .withApplicationProperty(MessageUtil.PROP_DEPLOYMENT_ID, deploymentId)
                .withApplicationProperty(MessageUtil.PROP_PROCESS_INSTANCE_ID, processInstanceId)
                .withApplicationProperty(MessageUtil.PROP_SIGNAL_ID, signalName)
                .withApplicationProperty(MessageUtil.PROP_SIGNAL_DATA, data)
                .build();
        // The data is logged in full at info level, so whatever the caller puts in it appears in
        // the logs.
        log.info("Signal {} to process instance {} with {}", signalName, processInstanceId, data);
        // The same data string is both the payload and the PROP_SIGNAL_DATA property set above.
        jbpmMessageEmitter.emit(Message.of(data).addMetadata(meta));
    }
}
