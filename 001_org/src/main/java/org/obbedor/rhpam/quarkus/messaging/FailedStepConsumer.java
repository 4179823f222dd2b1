package org.obbedor.rhpam.quarkus.messaging;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.concurrent.CompletionStage;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.eclipse.microprofile.context.ManagedExecutor;
import org.eclipse.microprofile.context.ThreadContext;
import org.eclipse.microprofile.reactive.messaging.Acknowledgment;
import org.eclipse.microprofile.reactive.messaging.Incoming;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.obbedor.rhpam.quarkus.domain.models.FailedStep;

/**
 * Takes the work items that FailedStepEmitter sends once no retry is left: stores each as a
 * failed step and opens its incident in the central log.
 */
@ApplicationScoped
public class FailedStepConsumer {

    private static final Logger log = LoggerFactory.getLogger(FailedStepConsumer.class);

    @Inject
    FailedStepService failedStepService;

    @Inject
    ThreadContext threadContext;

    @Inject
    ManagedExecutor managedExecutor;

    /**
     * The database work runs on the managed executor, not on the I/O thread; the message is acked
     * only after the step is stored and its event sent.
     */
    @Acknowledgment(Acknowledgment.Strategy.MANUAL)
    @Incoming("tkitrhpamfailedstep")
    public CompletionStage<Void> onFailedStep(AmqpMessage<String> message) {
        return threadContext.withContextCapture(managedExecutor.runAsync(() -> {
            try {
                FailedStep failedStep = failedStepService.createOrUpdateFailedStep(message);
                failedStepService.emitFailedStepEvent(failedStep);
                message.ack();
            } catch (Exception e) {
                log.error("Error storing the failed step", e);
                message.nack(e);
            }
        }));
    }
}
