/*
 * Resolves a recorded failed process step with an option chosen by the caller. resolveFailedStep
 * loads the step and checks the option against the step's own comma-separated list of allowed
 * options. It then branches on failure type. Business errors send the option as a message to the
 * process instance through ProcessService. Other failure types re-emit the stored original message
 * with its stored headers. Both branches then close and persist the step, count the retry in
 * metrics, and wrap any failure in an RhpamException carrying an error key.
 */
package org.obbedor.rhpam.quarkus.process;

import io.smallrye.reactive.messaging.amqp.OutgoingAmqpMetadata;
import io.vertx.core.json.JsonObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.transaction.Transactional;

import org.eclipse.microprofile.opentracing.Traced;
import org.eclipse.microprofile.reactive.messaging.Channel;
import org.eclipse.microprofile.reactive.messaging.Emitter;
import org.eclipse.microprofile.reactive.messaging.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.obbedor.rhpam.quarkus.domain.daos.FailedStepDAO;
import org.obbedor.rhpam.quarkus.domain.models.FailedStep;
import org.obbedor.rhpam.quarkus.messaging.FailedStepService;
import org.obbedor.rhpam.quarkus.messaging.MetricsService;
import org.obbedor.rhpam.quarkus.messaging.common.MessageUtil;
import org.obbedor.rhpam.quarkus.messaging.common.RhpamException;
import org.obbedor.rhpam.quarkus.messaging.common.EmitterUtil;

@ApplicationScoped
@Transactional
@Traced
public class RetryStepService {

    private static final Logger log = LoggerFactory.getLogger(RetryStepService.class);

    /**
     * Compared ignoring case in updateFailedStepAndMessages; only this resolution triggers the
     * resolved-step event.
     */
    private static final String ABORT = "ABORT";

    /**
     * Technical-error retries are sent on this channel; a message's own AMQP metadata can override
     * the target address per message.
     */
    @Inject
    @Channel("tkitrhpamwihoutgoing")
    Emitter<String> emitter;

    @Inject
    private FailedStepDAO failedStepDAO;
    @Inject
    private ProcessService processService;
    @Inject
    MetricsService metricsService;
    @Inject
    private FailedStepService failedStepService;

    /**
     * Key looked up in the stored headers; when it is present, its value becomes the retried
     * message's AMQP address.
     */
    private static final String ORIG_QUEUE = "ORIG_QUEUE";

    /**
     * Rejects with an RhpamException whose message starts with an error key name when the step is
     * unknown, the option is null, or the option is not allowed. Matching trims and ignores case:
     * stored "Retry, Abort" gives {"retry", "abort"}, so "ABORT " passes and is passed on as
     * "ABORT".
     */
    public void resolveFailedStep(String failedStepId, String resolutionOption, String source) throws Exception {
        FailedStep failedStep = failedStepDAO.findById(failedStepId);
        if (failedStep == null) {
            throw new RhpamException(RetryServiceErrorKeys.FAILED_STEP_NOT_FOUND.name());
        }
        //validate resolution option param
        if (resolutionOption == null) {
            throw new RhpamException(RetryServiceErrorKeys.MISSING_RESOLUTION_OPTION.name());
        }
        // When the step stores no option string, this set stays empty, so every option is rejected
        // below.
        Set<String> allowedResolutionOptions = new HashSet<>();
        if (failedStep.getResolutionOptionsString() != null) {
            String[] optionArr = failedStep.getResolutionOptionsString().split(",");
            for (String item : optionArr) {
                allowedResolutionOptions.add(item.trim().toLowerCase());
            }
        }
        // The trimmed value keeps its original case; that form is what gets sent and stored as the
        // resolution.
        resolutionOption = resolutionOption.trim();
        if (!allowedResolutionOptions.contains(resolutionOption.toLowerCase())) {
            log.error("Invalid resolution option received {}", resolutionOption);
            StringBuilder sb = new StringBuilder();
            sb.append(RetryServiceErrorKeys.INVALID_RESOLUTION_OPTIONS.name());
            sb.append(" option: '").append(resolutionOption);
            sb.append("' is not one of allowed options: ").append(allowedResolutionOptions);
            throw new RhpamException(sb.toString());
        }
        //lets branch and further validate based on failure type
        if (failedStep.getFailureType() == FailedStep.FailureType.BUSINESS_ERROR) {
            handleBusinessErrorResolution(failedStep, resolutionOption, source);
        } else {
            //TODO validate if original jms message exist
            handleTechnicalErrorResolution(failedStep, resolutionOption, source);
        }
    }

    /**
     * The step is closed only after sendMessage returns. If sending fails, the step is not updated
     * and the error is wrapped with the business-error key.
     */
    private void handleBusinessErrorResolution(FailedStep failedStep, String resolutionOption, String source) throws RhpamException {
        try {
            String signalTarget = failedStep.getResolutionSignalReceiver();
            processService.sendMessage(failedStep.getDeploymentId(), failedStep.getProcessInstanceId(), signalTarget, resolutionOption);
            updateFailedStepAndMessages(failedStep, resolutionOption, source);
            metricsService.incrementRetriedStepCount(failedStep.getProcessName(), failedStep.getProcessStepName());
        } catch (Exception e) {
            throw new RhpamException(RetryServiceErrorKeys.FAILED_TO_PROCESS_BUSINESS_ERR_RESOLUTION.name(), e);
        }
    }

    /**
     * The message is emitted before the count is raised and the step is closed, so a send failure
     * leaves the step untouched in this call. A stored count of 1 becomes 2.
     */
    private void handleTechnicalErrorResolution(FailedStep failedStep, String resolutionOption, String source) throws RhpamException {
        try {
            EmitterUtil.send(emitter, recreateMessageFromFailedStep(failedStep));
            failedStep.setExecutionCount(failedStep.getExecutionCount() + 1);
            updateFailedStepAndMessages(failedStep, resolutionOption, source);
            metricsService.incrementRetriedStepCount(failedStep.getProcessName(), failedStep.getProcessStepName());
        } catch (Exception e) {
            throw new RhpamException(RetryServiceErrorKeys.FAILED_TO_PROCESS_FATAL_ERR_RESOLUTION.name(), e);
        }
    }

    /**
     * Shared by both branches. It marks the step CLOSED, records the option and its source, and
     * persists the step before any event is emitted.
     */
    private void updateFailedStepAndMessages(FailedStep failedStep, String resolutionOption, String source) throws RhpamException {
        failedStep.setStatus(FailedStep.FailedStepStatus.CLOSED);
        failedStep.setResolution(resolutionOption);
        failedStep.setResolutionOrigin(source);
        failedStepDAO.update(failedStep);
        // Like the validation above, this check ignores case, so "abort" emits the resolved event too.
        if (ABORT.equalsIgnoreCase(resolutionOption)) {
            failedStepService.emitResolvedFailedStepEvent(failedStep);
        }
    }

    /**
     * The payload is the stored original message text. Every stored header becomes an AMQP
     * application property, and ORIG_QUEUE is kept among them.
     */
    private Message<String> recreateMessageFromFailedStep(FailedStep failedStep) {
        Message<String> recoveryMessage = Message.of(failedStep.getOriginalJMSMessage());
        // The headers are stored serialized and must deserialize to a map with String keys, since
        // deserialize does not check the type it returns.
        Map<String, Object> headersMap = MessageUtil.deserialize(failedStep.getHeaders());

        JsonObject jsonHeaders = JsonObject.mapFrom(headersMap);
        String origQueue = jsonHeaders.getString(ORIG_QUEUE);
        OutgoingAmqpMetadata meta;
        // Without ORIG_QUEUE, no address override is put on the metadata.
        if (origQueue != null) {
            meta = OutgoingAmqpMetadata.builder()
                    .withApplicationProperties(jsonHeaders)
                    .withAddress(origQueue)
                    .build();
        } else {
            meta = OutgoingAmqpMetadata.builder()
                    .withApplicationProperties(jsonHeaders)
                    .build();
        }
        // addMetadata returns a new Message rather than changing this one, so the result has to be
        // reassigned.
        recoveryMessage = recoveryMessage.addMetadata(meta);
        if (log.isDebugEnabled()) {
            log.debug("Emitting recovery message: {}", meta.getProperties());
        }
        return recoveryMessage;
    }

    /**
     * The constant names themselves are used as exception messages, so renaming one changes the
     * error text that callers receive.
     */
    enum RetryServiceErrorKeys {
        FAILED_STEP_NOT_FOUND,
        MISSING_RESOLUTION_OPTION,
        INVALID_RESOLUTION_OPTIONS,
        FAILED_TO_PROCESS_BUSINESS_ERR_RESOLUTION,
        FAILED_TO_PROCESS_FATAL_ERR_RESOLUTION
    }

}
