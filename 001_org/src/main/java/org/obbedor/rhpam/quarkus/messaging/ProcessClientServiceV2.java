/*
 * Turns incoming AMQP work-item messages into step executions and records the start and end of
 * each step. msgToStepExecution builds the execution from message properties and body. startLog
 * emits a node-start event, and endLog emits a node-end event on either a success path or a
 * failure path. Both paths also update the domain process info row for the step's reference key
 * and id, but only for top-level processes and only when the step is newer than the last recorded
 * step time. On failure the code either throws to trigger a retry or forwards the message to the
 * failed-step queue.
 */
package org.obbedor.rhpam.quarkus.messaging;

import ext.api.centrallog.api.ProcessLogEventEmitter;
import ext.api.centrallog.model.EventType;
import ext.api.centrallog.model.MessageEvent;
import ext.api.centrallog.model.NodeEndEvent;
import ext.api.centrallog.model.NodeStartEvent;
import ext.api.centrallog.model.NodeType;
import ext.api.centrallog.model.Resolution;
import ext.api.centrallog.model.Severity;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;
import io.smallrye.reactive.messaging.amqp.IncomingAmqpMetadata;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.transaction.Transactional;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.eclipse.microprofile.opentracing.Traced;
import org.eclipse.microprofile.reactive.messaging.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.obbedor.quarkus.log.cdi.LogExclude;
import org.obbedor.quarkus.log.cdi.LogService;
import org.obbedor.rhpam.quarkus.common.MessageKeys;
import org.obbedor.rhpam.quarkus.domain.daos.DomainProcessInfoDAO;
import org.obbedor.rhpam.quarkus.domain.models.DomainProcessInfo;
import org.obbedor.rhpam.quarkus.messaging.common.ExceptionUtil;
import org.obbedor.rhpam.quarkus.messaging.common.MessageUtil;
import org.obbedor.rhpam.quarkus.messaging.common.RhpamException;
import org.obbedor.rhpam.quarkus.messaging.emitters.FailedStepEmitter;
import org.obbedor.rhpam.quarkus.messaging.emitters.JbpmMessageEmitter;
import org.obbedor.rhpam.quarkus.messaging.model.AdditionalErrorInfo;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecution;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecutionResult;
import org.obbedor.rhpam.quarkus.messaging.model.ResolutionStatus;
import org.obbedor.rhpam.quarkus.process.MessageFactory;

@ApplicationScoped
@Transactional
@Traced
public class ProcessClientServiceV2 {

    private static final Logger log = LoggerFactory.getLogger(ProcessClientServiceV2.class);

    public static final String TKIT_RHPAM_SKIP_MESSAGE = "TKIT_RHPAM_SKIP_MESSAGE";

    /**
     * These defaults and parameter keys are used by isAutoRetryAllowed and getAutoRetryMaxCount
     * when the step parameters do not supply a value.
     */
    private static final boolean AUTO_RETRY_ENABLED_DEFAULT = false;
    private static final int AUTO_RETRY_MAX_COUNT_DEFAULT = 3;
    private static final String AUTO_RETRY_ENABLED_PARAM_KEY = "autoRetryEnabled";
    private static final String AUTO_RETRY_MAX_COUNT_PARAM_KEY = "autoRetryMaxCount";

    /**
     * Global fallback for the retry flag, used only when the step parameters contain no
     * autoRetryEnabled entry.
     */
    @ConfigProperty(name = "org.obbedor.rhpam.auto-retry-on-error", defaultValue = "false")
    boolean autoRetryOnErrorDefault;

    @Inject
    ProcessLogEventEmitter processLogEventEmitter;

    @Inject
    FailedStepService failedStepService;

    @Inject
    FailedStepEmitter failedStepEmitter;

    @Inject
    JbpmMessageEmitter jbpmMessageEmitter;

    @Inject
    DomainProcessInfoDAO domainProcessInfoDAO;

    /**
     * A null exception selects the success path, which reads result.getStatus(), so result must be
     * non-null in that case; the failure path does not use result at all.
     */
    @Transactional(Transactional.TxType.REQUIRES_NEW)
    public void endLog(ProcessStepExecution execution, ProcessStepExecutionResult result, @LogExclude AmqpMessage<String> message, Throwable exception, AdditionalErrorInfo additionalErrorInfo) throws Exception {

        if (exception == null) {
            endSuccessLog(execution, result, message);
        } else {
            endFailedLog(execution, message, exception, additionalErrorInfo);
        }
    }

    /**
     * jBPM is notified even when the result status is FAILED; a business failure is additionally
     * recorded as a failed step but does not stop the notification.
     */
    private void endSuccessLog(ProcessStepExecution execution, ProcessStepExecutionResult result, AmqpMessage<String> message) throws Exception {

        emitNodeEndEvent(execution, result);
        if (result.getStatus() == ResolutionStatus.FAILED) {
            failedStepService.createOrUpdateBusinessFailedStep(execution, result);
        }

        jbpmMessageEmitter.notifyJBPM(execution, message, result);

    }

    /**
     * The resolution is derived from the status constant's name through Resolution.fromValue, and
     * the step's result parameters become the event variables.
     */
    private void emitNodeEndEvent(ProcessStepExecution execution, ProcessStepExecutionResult result) throws RhpamException {
        NodeEndEvent endEvent = createNodeEndEvent(execution);
        endEvent.setResolution(Resolution.fromValue(result.getStatus().name()));
        endEvent.setVariables(result.getParameters());
        // Domain Process Info
        updateDomainProcessInfo(execution, endEvent);
        processLogEventEmitter.emitProcessEvent(endEvent);
    }

    /**
     * The start event's time is the execution date, whereas createNodeEndEvent stamps end events
     * with the current time.
     */
    private void emitNodeStartEvent(ProcessStepExecution execution) throws RhpamException {

        NodeStartEvent startEvent = new NodeStartEvent();
        startEvent.setNodeId(execution.getNodeId());
        startEvent.setNodeName(execution.getName());
        startEvent.setProcessId(execution.getProcessId());
        startEvent.setProcessInstanceId(String.valueOf(execution.getProcessInstanceId()));
        startEvent.setNodeType(ext.api.centrallog.model.NodeType.ACTIVITY);
        startEvent.setCorrelationId(execution.getCorrelationId());
        startEvent.setBusinessRelevant(true);
        startEvent.setEventTime(execution.getExecutionDate());
        startEvent.setProcessEventType(EventType.NODE_START_EVENT);
        startEvent.setExecutionId(execution.getExecutionId());
        startEvent.getMetadata().put("parentProcessInstanceId", execution.getParentProcessInstanceId());
        startEvent.getMetadata().put("referenceId", execution.getReferenceId());
        startEvent.getMetadata().put("referenceKey", execution.getReferenceKey());
        startEvent.setVariables(execution.getParameters());
        // Domain Process Info
        updateDomainProcessInfo(execution);

        processLogEventEmitter.emitProcessEvent(startEvent);
    }

    private void endFailedLog(ProcessStepExecution execution, AmqpMessage<String> message, Throwable ex, AdditionalErrorInfo additionalErrorInfo) throws RhpamException, IOException {
        // The error code is computed before a default AdditionalErrorInfo is created, so with a
        // null info the code comes from the exception or falls back to TKIT_RHPAM_1000, not from
        // the default info.
        String errorCode = getErrorCode(ex, additionalErrorInfo);

        if (additionalErrorInfo == null) {
            additionalErrorInfo = AdditionalErrorInfo.createDefault(execution, ex);
        }

        // The retry decision must be made before the message event, because the IF_RETRY_ALLOWED
        // suppression policy depends on it.
        boolean isAutoRetryEnabled = isAutoRetryAllowed(execution, message);

        emitNodeEndEvent(execution, ex, additionalErrorInfo);
        // Example: with policy IF_RETRY_ALLOWED, a retryable attempt emits no message event, but
        // the final attempt (retry not allowed) does; with ALWAYS no message event is ever emitted
        // from this path.
        boolean errMessageSuppressedAlways = additionalErrorInfo.getSuppressErrorMessage().equals(AdditionalErrorInfo.ErrorSuppressionPolicy.ALWAYS);
        boolean errMessageSuppressedBcsOfRetry = isAutoRetryEnabled && additionalErrorInfo.getSuppressErrorMessage().equals(AdditionalErrorInfo.ErrorSuppressionPolicy.IF_RETRY_ALLOWED);
        boolean shouldEmitMessage = !errMessageSuppressedAlways && !errMessageSuppressedBcsOfRetry;
        if (shouldEmitMessage) {
            emitMessageEvent(execution, errorCode, ex, additionalErrorInfo);
        }
        // Throwing here skips the failed-step queue entirely; the log text states the message is
        // nacked, which leads to redelivery with a higher delivery count.
        if (isAutoRetryEnabled) {
            log.info("Retry message for {} by sending nack", execution.getName());
            throw new RhpamException("Error executing the work item! Retrying...");
        }
        log.info("Retry not allowed for {}, send to failed step", execution.getName());

        // Emit message to the failed step queue
        failedStepEmitter.sendToFailedStepQueue(message, null, additionalErrorInfo, errorCode);
    }

    /**
     * Severity falls back to ERROR only for a null info; endFailedLog always passes a non-null
     * info.
     */
    private void emitMessageEvent(ProcessStepExecution execution, String code, Throwable ex, AdditionalErrorInfo additionalErrorInfo) throws RhpamException {
        String stacktrace = ExceptionUtil.getExceptionStackTrace(ex);
        Severity severity = additionalErrorInfo != null ? additionalErrorInfo.getMessageSeverity() : Severity.ERROR;
        MessageEvent msg = MessageFactory.createMessage(execution, code, severity);
        msg.setMessageKey(code);
        msg.setDescription(additionalErrorInfo != null ? additionalErrorInfo.getErrorMessage() : ex.getMessage());
        msg.setContent(stacktrace);
        processLogEventEmitter.emitMessageEvent(msg);
    }

    /**
     * On failure the event variables hold only the exception class name and its message, which may
     * be null, instead of the step's result parameters.
     */
    private void emitNodeEndEvent(ProcessStepExecution execution, Throwable ex, AdditionalErrorInfo additionalErrorInfo) throws RhpamException {
        NodeEndEvent endEvent = createNodeEndEvent(execution);
        endEvent.setResolution(Resolution.FAILED);
        Map<String, Object> variables = new HashMap<>();
        variables.put("exception", ex.getClass().getName());
        variables.put("exception.message", ex.getMessage());
        endEvent.setVariables(variables);
        updateDomainProcessInfo(execution, endEvent);
        processLogEventEmitter.emitProcessEvent(endEvent);
    }

    /**
     * This variant checks for a top-level process before reading the row, whereas the start
     * variant reads the row first and checks afterwards.
     */
    private void updateDomainProcessInfo(ProcessStepExecution execution, NodeEndEvent event) {
        if (isTopLevelProcess(execution)) {
            DomainProcessInfo dpi = domainProcessInfoDAO.selectForUpdate(execution.getReferenceKey(), String.valueOf(execution.getReferenceId()));
            if (dpi != null) {
                // after() is strict: with a stored step time of 10:00:05, an execution dated
                // 10:00:03 or exactly 10:00:05 leaves the row untouched.
                if (isNewerThanLastStepUpdate(execution.getExecutionDate(), dpi.getCurrentProcessStepTime())) {
                    dpi.setCurrentProcessInstanceId(execution.getProcessInstanceId());
                    dpi.setCurrentProcessStepName(execution.getName());
                    if (event.getResolution() == Resolution.FAILED) {
                        dpi.setCurrentProcessStatus(DomainProcessInfo.ProcessStatus.ERROR);
                        dpi.setCurrentProcessStepStatus(DomainProcessInfo.ProcessStatus.ERROR.name());
                    } else {
                        // A success only lifts an ERROR overall status to RUNNING; any other
                        // overall status is kept as it is.
                        if (dpi.getCurrentProcessStatus() == DomainProcessInfo.ProcessStatus.ERROR) {
                            // fixme what happens if the initiator process has more error jobs that get fixed with retries ??;
                            dpi.setCurrentProcessStatus(DomainProcessInfo.ProcessStatus.RUNNING);
                        }
                        dpi.setCurrentProcessStepStatus(DomainProcessInfo.ProcessStatus.COMPLETED.name());

                    }
                    dpi.setCurrentProcessStepTime(execution.getExecutionDate());
                    domainProcessInfoDAO.update(dpi);
                }
            }
        }
    }

    /**
     * Returns true if the step execution date is after the last recorded step time, or if no step time is recorded yet.
     **/
    private boolean isNewerThanLastStepUpdate(Date currentStepExecutionDate, Date dpiCurrentProcessStepTime) {
        // A null stored step time always counts as newer, so the first step written for a row is
        // always accepted; currentStepExecutionDate must be non-null when a time is stored.
        if (dpiCurrentProcessStepTime != null) {
            return currentStepExecutionDate.after(dpiCurrentProcessStepTime);
        }
        return true;
    }

    private void updateDomainProcessInfo(ProcessStepExecution execution) {
        DomainProcessInfo dpi = domainProcessInfoDAO.selectForUpdate(execution.getReferenceKey(), String.valueOf(execution.getReferenceId()));
        if (dpi != null) {
            if (isTopLevelProcess(execution)) {
                if (isNewerThanLastStepUpdate(execution.getExecutionDate(), dpi.getCurrentProcessStepTime())) {
                    dpi.setCurrentProcessInstanceId(execution.getProcessInstanceId());
                    dpi.setCurrentProcessStepName(execution.getName());
                    // A PENDING overall status is also reset to RUNNING here, as the inline note
                    // about parallel work items indicates.
                    if (dpi.getCurrentProcessStatus() == DomainProcessInfo.ProcessStatus.ERROR || dpi.getCurrentProcessStatus() == DomainProcessInfo.ProcessStatus.PENDING) { // from pending - parallel work items
                        dpi.setCurrentProcessStatus(DomainProcessInfo.ProcessStatus.RUNNING);
                    }
                    dpi.setCurrentProcessStepStatus(DomainProcessInfo.ProcessStatus.PENDING.name());
                    dpi.setCurrentProcessStepTime(execution.getExecutionDate());

                    domainProcessInfoDAO.update(dpi);
                }
            }
        }
    }

    private boolean isTopLevelProcess(ProcessStepExecution execution) {
        // A missing parent id or -1 marks a top-level process; for example, a step with parent
        // instance 42 never changes the domain info.
        return execution.getParentProcessInstanceId() == null || execution.getParentProcessInstanceId() == -1L;
    }

    private NodeEndEvent createNodeEndEvent(ProcessStepExecution execution) {

        NodeEndEvent endEvent = new NodeEndEvent();
        endEvent.setNodeId(execution.getNodeId());
        endEvent.setProcessId(execution.getProcessId());
        endEvent.setProcessInstanceId(String.valueOf(execution.getProcessInstanceId()));
        endEvent.setBusinessRelevant(true);
        endEvent.setCorrelationId(execution.getCorrelationId());
        // The current time is used here, not the execution date that the domain-info ordering
        // compares.
        endEvent.setEventTime(new Date());
        endEvent.setExecutionId(execution.getExecutionId());
        endEvent.getMetadata().put("parentProcessInstanceId", execution.getParentProcessInstanceId());
        // The metadata flag is set on every end event, for both success and failure.
        endEvent.getMetadata().put("TKIT_DO_NOT_CLOSE_STEP", true);
        endEvent.setProcessEventType(EventType.NODE_END_EVENT);

        return endEvent;
    }

    /**
     * Precedence is the additional info's code, then a non-null code on a RhpamException, then
     * TKIT_RHPAM_1000; a RhpamException without a code falls through to the default without the
     * warning.
     */
    private String getErrorCode(Throwable ex, AdditionalErrorInfo additionalErrorInfo) {
        if (additionalErrorInfo != null) {
            return additionalErrorInfo.getErrorCode();
        } else if (ex instanceof RhpamException) {
            RhpamException rhpamException = (RhpamException) ex;
            if (rhpamException.getErrorCode() != null) {
                return rhpamException.getErrorCode();
            }
        } else {
            log.warn(MessageKeys.EXCEPTION_IN_STEP_WITHOUT_ERROR_CODE.toString());
        }
        return "TKIT_RHPAM_1000";
    }

    /**
     * Any failure is wrapped in an unchecked RuntimeException, which by the JTA default rolls back
     * this new transaction and propagates to the caller.
     */
    @Transactional(Transactional.TxType.REQUIRES_NEW)
    public void startLog(ProcessStepExecution execution) {
        try {
            emitNodeStartEvent(execution);
        } catch (Exception ex) {
            throw new RuntimeException("Error create start log", ex);
        }
    }

    @LogService(log = false)
    public ProcessStepExecution msgToStepExecution(Message msg) throws IOException {
        // Each field is read from a fixed TKIT_ message property; absent properties leave the
        // field null unless it is converted to text below.
        ProcessStepExecution execution = ProcessStepExecution.builder().build();
        // Message properties must hold the exact types set here, for example Long for ids, or
        // conversion fails with ClassCastException.
        execution.setProcessInstanceId(MessageUtil.getProperty(msg, "TKIT_PROCESS_INSTANCE_ID"));
        execution.setWorkItemId(MessageUtil.getProperty(msg, "TKIT_WORK_ITEM_ID"));
        execution.setDeploymentId(MessageUtil.getProperty(msg, "TKIT_DEPLOYMENT_ID"));
        execution.setProcessVersion(MessageUtil.getProperty(msg, "TKIT_PROCESS_VERSION"));
        execution.setProcessId(MessageUtil.getProperty(msg, "TKIT_PROCESS_ID"));
        execution.setParentProcessInstanceId(MessageUtil.getProperty(msg, "TKIT_PARENT_PROCESS_INSTANCE_ID"));
        Object refBid = MessageUtil.getProperty(msg, "TKIT_REFERENCE_BID");
        // String concatenation turns a null reference into the text "null" and a number such as
        // 123 into "123".
        execution.setReferenceId("" + refBid);
        execution.setReferenceKey(MessageUtil.getProperty(msg, "TKIT_REFERENCE_KEY"));
        execution.setProcessName(MessageUtil.getProperty(msg, "TKIT_PROCESS_NAME"));
        Long nodeId = MessageUtil.getProperty(msg, "TKIT_NODE_ID");
        execution.setNodeId(nodeId != null ? String.valueOf(nodeId) : null);
        execution.setNodeType(org.obbedor.rhpam.quarkus.messaging.model.NodeType.WORK_ITEM);
        // A fresh random correlation id is created on every conversion, so converting the same
        // message twice yields different ids.
        execution.setCorrelationId(UUID.randomUUID().toString());
        // The work item id is read a second time to build the execution id as text, again giving
        // "null" when the property is absent.
        Long workItemId = MessageUtil.getProperty(msg, "TKIT_WORK_ITEM_ID");
        execution.setExecutionId("" + workItemId);
        execution.setName(MessageUtil.getProperty(msg, "TKIT_NODE_NAME"));
        // The execution date is the conversion time, which is the value the domain-info ordering
        // checks compare.
        execution.setExecutionDate(new Date());
        // The deserialized body becomes the parameters, which also carry the optional
        // autoRetryEnabled and autoRetryMaxCount entries.
        execution.setParameters(MessageUtil.deserializeBody(msg));

        return execution;
    }

    private boolean isAutoRetryAllowed(ProcessStepExecution execution, Message message) {
        boolean retryEnabled = AUTO_RETRY_ENABLED_DEFAULT;
        int deliveryCount = -1;
        Object autoRetryEnabled = null;
        Object autoRetryMaxCount = null;

        try {
            // getMetadata returns an Optional, so a message without AMQP metadata throws here; the
            // catch then leaves deliveryCount at -1 and the parameters unread, so the configured
            // flag decides.
            IncomingAmqpMetadata meta = (IncomingAmqpMetadata) message.getMetadata(IncomingAmqpMetadata.class).get();
            // Example: AMQP delivery counts 0, 1 and 2 become attempts 1, 2 and 3.
            deliveryCount = meta.getDeliveryCount() + 1; //we don't want 0 to be our first attempt
            Map<String, Object> paramMap = execution.getParameters();
            if (paramMap != null) {
                autoRetryEnabled = paramMap.get(AUTO_RETRY_ENABLED_PARAM_KEY);
                autoRetryMaxCount = paramMap.get(AUTO_RETRY_MAX_COUNT_PARAM_KEY);
            }
        } catch (Exception e) {
            log.error("Error reading body from message", e);
        }

        if (autoRetryEnabled == null) {
            autoRetryEnabled = autoRetryOnErrorDefault;
        }

        if (autoRetryEnabled != null) {
            if (autoRetryEnabled instanceof String) {
                retryEnabled = Boolean.parseBoolean((String) autoRetryEnabled);
            } else if (autoRetryEnabled instanceof Boolean) {
                retryEnabled = (Boolean) autoRetryEnabled;
            } else {
                // A flag that is neither a String nor a Boolean disables retry outright, even when
                // the configured default is true.
                log.warn("Auto retry enabled flag cannot be parsed from {} to boolean", autoRetryEnabled);
                return false;
            }
        }

        int retryMaxCount = getAutoRetryMaxCount(autoRetryMaxCount);
        // With the default maximum of 3, attempts 1 and 2 are retried and attempt 3 is sent to the
        // failed-step queue; a deliveryCount of -1 retries whenever the flag is true and the
        // maximum is at least 0.
        boolean result = retryEnabled && retryMaxCount > deliveryCount;
        log.info("Auto retry {} max count {} delivery count {}. Result: {}", retryEnabled, retryMaxCount, deliveryCount, result);

        return result;
    }

    /**
     * The maximum comes from the step parameter, then the ORG_TKIT_RHPAM_AUTO_RETRY_MAX_ATTEMPTS
     * environment variable, then the constant 3; an unparsable string, or a non-Integer number
     * such as a Long, keeps 3.
     */
    private int getAutoRetryMaxCount(Object autoRetryMaxCount) {
        int retryMaxCount = AUTO_RETRY_MAX_COUNT_DEFAULT;

        if (autoRetryMaxCount == null) {
            autoRetryMaxCount = System.getenv("ORG_TKIT_RHPAM_AUTO_RETRY_MAX_ATTEMPTS");
        }

        if (autoRetryMaxCount != null) {
            if (autoRetryMaxCount instanceof String) {
                try {
                    retryMaxCount = Integer.parseInt((String) autoRetryMaxCount);
                } catch (Exception e) {
                    log.warn("Could not parse max retry count string {} to number", autoRetryMaxCount);
                }
            } else if (autoRetryMaxCount instanceof Integer) {
                retryMaxCount = (Integer) autoRetryMaxCount;
            } else {
                log.warn("Max retry count is of undefined type with value {}. Using default.", autoRetryMaxCount);
            }
        }
        return retryMaxCount;
    }
}
