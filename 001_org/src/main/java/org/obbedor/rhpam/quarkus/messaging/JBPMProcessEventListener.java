/*
 * Consumes process-engine lifecycle messages from the tkitrhpamjbpmevents AMQP channel, turns each
 * into a central-log event and keeps the stored per-business-object process state in step.
 * onProcessEvent reads the message headers and body into a ProcessEventItem via
 * createProcessLogItem, then dispatches on its event type to one of four handlers: process start,
 * process end, node start and node end. Each handler builds the matching central-log event, locks
 * the DomainProcessInfo row for the reference key and bid with selectForUpdate, updates its
 * status, current step or stage flags, and then emits the event. The process handlers also write a
 * history entry and notify the lifecycle listener, and failed steps are looked up or created
 * through FailedStepDAO. The message is acked only after its handler returns and is nacked on any
 * exception or unknown event type.
 */
package org.obbedor.rhpam.quarkus.messaging;

import ext.api.centrallog.api.ProcessLogEventEmitter;
import ext.api.centrallog.model.EventType;
import ext.api.centrallog.model.NodeEndEvent;
import ext.api.centrallog.model.NodeStartEvent;
import ext.api.centrallog.model.ProcessEndEvent;
import ext.api.centrallog.model.ProcessStartEvent;
import ext.api.centrallog.model.Resolution;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.Tracer;
import io.smallrye.reactive.messaging.amqp.AmqpMessage;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.transaction.Transactional;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.eclipse.microprofile.context.ManagedExecutor;
import org.eclipse.microprofile.context.ThreadContext;
import org.eclipse.microprofile.reactive.messaging.Acknowledgment;
import org.eclipse.microprofile.reactive.messaging.Incoming;
import org.hibernate.service.spi.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.obbedor.rhpam.quarkus.domain.daos.DomainProcessHistoryDAO;
import org.obbedor.rhpam.quarkus.domain.daos.DomainProcessInfoDAO;
import org.obbedor.rhpam.quarkus.domain.daos.FailedStepDAO;
import org.obbedor.rhpam.quarkus.domain.models.DomainProcessInfo;
import org.obbedor.rhpam.quarkus.domain.models.FailedStep;
import org.obbedor.rhpam.quarkus.domain.models.FailedStepSearchCriteria;
import org.obbedor.rhpam.quarkus.domain.models.StageFlag;
import org.obbedor.rhpam.quarkus.domain.models.enums.ProcessStepStatus;
import org.obbedor.rhpam.quarkus.messaging.common.MessageUtil;
import org.obbedor.rhpam.quarkus.messaging.common.RhpamException;
import org.obbedor.rhpam.quarkus.messaging.model.NodeType;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessEventItem;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessEventType;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessState;
import org.obbedor.rhpam.quarkus.process.ProcessEventListener;
import org.obbedor.rhpam.quarkus.tracing.TraceFromMessage;

@ApplicationScoped
public class JBPMProcessEventListener {

    private static final Logger log = LoggerFactory.getLogger(JBPMProcessEventListener.class);

    /**
     * Read with System.getenv in endProcessEvent, not through MicroProfile Config;
     * Boolean.parseBoolean enables it only for a case-insensitive "true", and an unset variable
     * counts as false.
     */
    private static final String PROCESS_FAIL_ON_LAST_STEP_FAIL_ENABLED_PROPERTY = "ORG_TKIT_RHPAM_ENABLE_PROCESS_FAIL_ON_LAST_STEP_FAIL";

    /**
     * Receives the central-log event built by each handler; every handler calls it once, after its
     * database updates.
     */
    @Inject
    ProcessLogEventEmitter centralEventEmitter;

    @Inject
    FailedStepDAO failedStepDAO;

    @Inject
    DomainProcessInfoDAO domainProcessInfoDAO;

    @Inject
    DomainProcessHistoryDAO domainProcessHistoryDAO;

    /**
     * Supplies the span that onProcessEvent renames and then activates again on the worker thread.
     */
    @Inject
    Tracer configuredTracer;

    @Inject
    ThreadContext threadContext;

    /**
     * Together with threadContext, runs the handler off the calling thread while carrying the
     * captured context into the returned stage.
     */
    @Inject
    ManagedExecutor managedExecutor;

    /**
     * Appended after the base of the abort URL; an absent value adds nothing.
     */
    @ConfigProperty(name = "quarkus.resteasy.path")
    Optional<String> contextPath;

    /**
     * Last fallback for the host part of the default abort URL, used only when tkit.service.name
     * and the callback URL are both absent.
     */
    @ConfigProperty(name = "quarkus.application.name")
    Optional<String> quarkusAppName;

    /**
     * Preferred over quarkus.application.name as the host name in the default abort URL.
     */
    @ConfigProperty(name = "tkit.service.name")
    Optional<String> tkitServiceName;

    @ConfigProperty(name = "org.obbedor.rhpam.support.tool.callback.url")
    Optional<String> supportCallbackUrl;

    /**
     * Absent counts as false; only when true does startProcessEvent add the abort metadata.
     */
    @ConfigProperty(name = "org.obbedor.rhpam.addAbortProcessMetadata")
    Optional<Boolean> addAbortProcessMetadataParam;

    /**
     * Called last in the process start and end handlers, after the event is emitted, with the same
     * ProcessEventItem.
     */
    @Inject
    private ProcessEventListener lifecycleListener;

    /**
     * Processing runs on the managed executor with captured context. The message is acked or
     * nacked manually from within the task. The executor's own runAsync unbinds the propagated
     * transaction from the worker before the stage completes, so the commit that follows the
     * stage never finds it still bound to a second thread.
     */
    @Transactional(Transactional.TxType.REQUIRED)
    @Acknowledgment(Acknowledgment.Strategy.MANUAL)
    @Incoming("tkitrhpamjbpmevents")
    @TraceFromMessage
    public CompletionStage<Void> onProcessEvent(AmqpMessage<String> message) {
        // The span has to be taken here on the calling thread; it is dereferenced at once, so this
        // path relies on a span being active when the message arrives.
        Span span = configuredTracer.activeSpan().setOperationName("onProcessEvent");
        return threadContext.withContextCapture(managedExecutor.runAsync(() -> {
            // Closing this scope does not finish the span, so the span outlives the task.
            try (Scope scope = configuredTracer.scopeManager().activate(span)) {
                // Any failure while reading headers or parsing the body falls into the catch below
                // and nacks the message.
                ProcessEventItem logItem = createProcessLogItem(message);
                span.setOperationName("onProcessEvent - " + logItem.getProcessEventType());
                span.setTag("name", logItem.getName());
                log.info("Process Event data: {}", message.getApplicationProperties());
                // A null event type makes this switch throw NullPointerException, which is caught
                // and nacked like any other error.
                switch (logItem.getProcessEventType()) {
                    case PROCESS_START:
                        startProcessEvent(logItem);
                        break;
                    case PROCESS_END:
                        endProcessEvent(logItem);
                        break;
                    case NODE_END:
                        endNodeEvent(logItem);
                        break;
                    case NODE_START:
                        startNodeEvent(logItem);
                        break;
                    default:
                        // Unknown types are nacked and the task returns early so the ack below is
                        // skipped; no path both acks and nacks a message.
                        message.nack(new IllegalArgumentException(
                                String.format("ProcessEventType %s not known.", logItem.getProcessEventType())));
                        return;
                }

                // The ack comes only after the handler has finished its database writes and
                // emitted its event, so a failure in any of those steps leads to a nack instead.
                message.ack();
            } catch (Exception ex) {
                log.error("Error execute the log item ", ex);
                message.nack(ex);
            }
        }));
    }

    /**
     * Gathers the message's headers and body into one ProcessEventItem; which headers are present
     * depends on the event type, so the handlers must cope with null fields such as outcome on
     * node events.
     */
    private ProcessEventItem createProcessLogItem(AmqpMessage<String> msg) throws Exception {
        Long parentProcessInstanceId = MessageUtil.getProperty(msg, "TKIT_PARENT_PROCESS_INSTANCE_ID");
        String parentProcessId = MessageUtil.getProperty(msg, "TKIT_PARENT_PROCESS_ID");
        Long subProcessId = MessageUtil.getProperty(msg, "TKIT_SUB_PROCESS_ID");
        Long processInstanceId = MessageUtil.getProperty(msg, "TKIT_PROCESS_INSTANCE_ID");
        String processId = MessageUtil.getProperty(msg, "TKIT_PROCESS_ID");
        String processVersion = MessageUtil.getProperty(msg, "TKIT_PROCESS_VERSION");
        String listenerType = MessageUtil.getProperty(msg, "TKIT_LISTENER_TYPE");
        String nodeName = MessageUtil.getProperty(msg, "TKIT_NODE_NAME");
        Long nodeId = MessageUtil.getProperty(msg, "TKIT_NODE_ID");
        String deploymentId = MessageUtil.getProperty(msg, "TKIT_DEPLOYMENT_ID");
        // Kept as Object; every later use turns it into text with String.valueOf or string
        // concatenation, so a null bid becomes the text "null".
        Object referenceBid = MessageUtil.getProperty(msg, "TKIT_REFERENCE_BID");
        String referenceKey = MessageUtil.getProperty(msg, "TKIT_REFERENCE_KEY");
        String processLogGuid = MessageUtil.getProperty(msg, "TKIT_PROCESS_LOG_GUID");
        String processName = MessageUtil.getProperty(msg, "TKIT_PROCESS_NAME");
        Long workItemId = MessageUtil.getProperty(msg, "TKIT_WORK_ITEM_ID");
        Long timerId = MessageUtil.getProperty(msg, "TKIT_TIMER_ID");
        Long executionId = MessageUtil.getProperty(msg, "TKIT_EXECUTION_ID");
        String processStateString = MessageUtil.getProperty(msg, "PROP_PROCESS_STATE");

        ProcessState processState = ProcessState.parse(processStateString);

        ProcessEventType processEvent = MessageUtil.getEnumProperty(msg, "TKIT_PROCESS_LOG_EVENT", ProcessEventType.class);
        NodeType nodeType = MessageUtil.getEnumProperty(msg, "TKIT_NODE_TYPE", NodeType.class);

        String body = msg.getPayload();
        Map<String, Object> parameters = MessageUtil.deserializeBody(msg);
        // new Date() is passed as the fallback; the node handlers compare this date against the
        // stored step time.
        Date executionDate = MessageUtil.getStringDateProperty(msg, "TKIT_EXECUTION_DATE", new Date());

        // Only available on process completion
        Boolean processCompleteError = MessageUtil.getProperty(msg, "PROP_PROCESS_ERROR");
        String processCompleteOutcome = MessageUtil.getProperty(msg, "PROP_PROCESS_OUTCOME");

        // Only available on node complete
        String nodeResolutionStatus = MessageUtil.getProperty(msg, "TKIT_RESOLUTION_STATUS");

        String correlationId = MessageUtil.getProperty(msg, "TKIT_CORRELATION_ID");

        // error is set to false when PROP_PROCESS_ERROR is absent, so endProcessEvent can call
        // isError() without a null check.
        return ProcessEventItem.builder().nodeType(nodeType).executionId(executionId).timerId(timerId)
                .processLogGuid(processLogGuid).body(body)
                .processEventType(processEvent).deploymentId(deploymentId)
                .parentProcessInstanceId(parentProcessInstanceId)
                .parentProcessId(parentProcessId)
                .subProcessId(subProcessId)
                .processInstanceId(processInstanceId)
                .processId(processId).processName(processName).processVersion(processVersion).listenerType(listenerType)
                .executionDate(executionDate)
                .name(nodeName).nodeId(nodeId).workItemId(workItemId)
                .referenceKey(referenceKey).referenceBid(referenceBid)
                .parameters(parameters)
                .outcome(processCompleteOutcome).nodeResolutionStatus(nodeResolutionStatus)
                .correlationId(correlationId)
                .error(processCompleteError != null ? processCompleteError : false)
                .processState(processState)
                .build();
    }

    /**
     * Emits a NODE_START event and, for a top-level node newer than the stored step, marks the
     * business object's current step IN_EXECUTION.
     */
    private void startNodeEvent(ProcessEventItem logItem) throws ServiceException, RhpamException {
        NodeStartEvent event = new NodeStartEvent();
        event.setNodeId(String.valueOf(logItem.getNodeId()));

        event.setProcessEventType(EventType.NODE_START_EVENT);

        event.setExecutionId(String.valueOf(logItem.getExecutionId()));

        event.setEventTime(logItem.getExecutionDate());
        // The correlation id here is the work item id as text; without a work item it becomes the
        // string "null".
        event.setCorrelationId(String.valueOf(logItem.getWorkItemId()));
        event.setProcessId(logItem.getProcessId());
        event.setProcessInstanceId(String.valueOf(logItem.getProcessInstanceId()));
        event.setBusinessRelevant(true);
        event.setNodeName(logItem.getName());
        event.setVariables(logItem.getParameters());
        // A null node type leaves the event's node type unset instead of defaulting to ACTIVITY.
        if (logItem.getNodeType() != null) {
            switch (logItem.getNodeType()) {
                case TIMER:
                    event.setNodeType(ext.api.centrallog.model.NodeType.TIMER);
                    break;
                case EVENT:
                    event.setNodeType(ext.api.centrallog.model.NodeType.EVENT);
                    break;
                case SUB_PROCESS:
                    event.setNodeType(ext.api.centrallog.model.NodeType.SUB_PROCESS);
                    break;
                case END:
                    // end nodes are sent without a node type
                    break;
                default:
                    // Any other engine node type is reported as ACTIVITY, with a warning.
                    event.setNodeType(ext.api.centrallog.model.NodeType.ACTIVITY);
                    log.warn("Not supported node type: {} for log item {}. Using default ACTIVITY type.", logItem.getNodeType(),
                            logItem);
                    break;

            }
        }

        // The row is locked for every node start, but only changed for top-level nodes; when no
        // row is found the event is still emitted.
        DomainProcessInfo dpi = domainProcessInfoDAO.selectForUpdate(logItem.getReferenceKey(),
                String.valueOf(logItem.getReferenceBid()));
        if (dpi != null) {
            // Nodes inside a sub-process carry a parent process id and never move the current
            // step. Example: with a stored step time of 10:00:05, a start dated 10:00:03 is
            // skipped, so a late message cannot overwrite a newer step.
            if (logItem.getParentProcessId() == null &&
                    isNewerThanLastStepUpdate(logItem.getExecutionDate(), dpi.getCurrentProcessStepTime())) {
                dpi.setCurrentProcessInstanceId(logItem.getProcessInstanceId());
                dpi.setCurrentProcessStepName(logItem.getName());
                // ERROR and PENDING return to RUNNING when a new step starts; other statuses such
                // as COMPLETED are kept.
                if (dpi.getCurrentProcessStatus() == DomainProcessInfo.ProcessStatus.ERROR
                        || dpi.getCurrentProcessStatus() == DomainProcessInfo.ProcessStatus.PENDING) {
                    dpi.setCurrentProcessStatus(DomainProcessInfo.ProcessStatus.RUNNING);
                }
                dpi.setCurrentProcessStepStatus(ProcessStepStatus.IN_EXECUTION.name());
                dpi.setCurrentProcessStepTime(logItem.getExecutionDate());
                domainProcessInfoDAO.update(dpi);
            }
        }

        centralEventEmitter.emitProcessEvent(event);
        log.info("startNodeEvent : {}", logItem);
    }

    /**
     * The comparison is strict, so an event with exactly the stored time returns false and is
     * ignored; the execution date must be non-null whenever a stored time exists.
     */
    private boolean isNewerThanLastStepUpdate(Date currentStepExecutionDate, Date dpiCurrentProcessStepTime) {
        if (dpiCurrentProcessStepTime != null) {
            return currentStepExecutionDate.after(dpiCurrentProcessStepTime);
        }
        // if the process.currentProcessStepTime is null, then we don't know when was the last process step was updated.
        // in this case we can just update the process anyways
        return true;
    }

    /**
     * Emits a NODE_END event whose resolution comes from the message, the process state and
     * sub-process failures, copies a sub-process failure up to this process, and updates the
     * top-level step status.
     */
    private void endNodeEvent(ProcessEventItem logItem) throws ServiceException, RhpamException {
        NodeEndEvent event = new NodeEndEvent();
        event.setNodeId(String.valueOf(logItem.getNodeId()));
        event.setProcessEventType(EventType.NODE_END_EVENT);
        event.setExecutionId(String.valueOf(logItem.getExecutionId()));
        event.setEventTime(logItem.getExecutionDate());
        // Unlike node start, the correlation id here comes from the TKIT_CORRELATION_ID header.
        event.setCorrelationId(logItem.getCorrelationId());
        event.setProcessId(logItem.getProcessId());
        event.setProcessInstanceId(String.valueOf(logItem.getProcessInstanceId()));
        event.setBusinessRelevant(true);
        event.setVariables(logItem.getParameters());

        // Resolution is decided in order and the last match wins: the status sent with the
        // message, then ABORTED from the process state, then FAILED when the sub-process has an
        // open failed step.
        if (logItem.getNodeResolutionStatus() != null) {
            event.setResolution(Resolution.fromValue(logItem.getNodeResolutionStatus()));
        }

        if (ProcessState.ABORTED == logItem.getProcessState()) {
            event.setResolution(Resolution.ABORTED);
        }

        // For a sub-process node, failed steps are looked up by the node name (the sub-process
        // name), the sub-process instance id and this instance as parent. If any exist, the first
        // is copied as an OPEN failed step of the parent process, so the failure is visible at
        // parent level. Like the process-end lookup, only OPEN steps count, so a resolved step
        // no longer fails the node.
        if (logItem.getNodeType() == NodeType.SUB_PROCESS) {
            FailedStepSearchCriteria failedStepSearchCriteria = new FailedStepSearchCriteria();
            failedStepSearchCriteria.setProcessName(logItem.getName());
            failedStepSearchCriteria.setProcessInstanceId(logItem.getSubProcessId());
            failedStepSearchCriteria.setParentProcessInstanceId(String.valueOf(logItem.getProcessInstanceId()));
            failedStepSearchCriteria.setStatus(FailedStep.FailedStepStatus.OPEN);

            List<FailedStep> fsResults = failedStepDAO.findBySearchCriteria(failedStepSearchCriteria);
            // Only the first match is used even when several open failed steps exist; their order
            // is whatever the DAO returns.
            if (fsResults != null && fsResults.size() > 0) {
                FailedStep failedStep = fsResults.get(0);

                event.setResolution(Resolution.FAILED);
                event.getMetadata().put("subProcessId", logItem.getSubProcessId());
                event.getMetadata().put("failedStepId", failedStep.getId());
                event.getMetadata().put("failedProcessStepName", failedStep.getProcessStepName());
                event.getMetadata().put("errorCode", failedStep.getErrorCode());
                event.getMetadata().put("errorMessage", failedStep.getErrorMessage());

                FailedStep parentFailedStepCopy = new FailedStep();
                // The copy's parent link is this event's parent instance id, while its own process
                // instance id is set below to this instance, so it sits one level above the
                // sub-process step.
                parentFailedStepCopy.setParentProcessInstanceId(
                        logItem.getParentProcessInstanceId() != null ? String.valueOf(logItem.getParentProcessInstanceId())
                                : null);

                parentFailedStepCopy.setNodeId(String.valueOf(logItem.getNodeId()));
                // Falls back to the execution id when the node has no work item, e.g. workItemId
                // null and executionId 88 gives 88.
                parentFailedStepCopy
                        .setWorkItemId(logItem.getWorkItemId() != null ? logItem.getWorkItemId() : logItem.getExecutionId());
                parentFailedStepCopy.setStatus(FailedStep.FailedStepStatus.OPEN);
                parentFailedStepCopy.setNodeName(logItem.getName());
                parentFailedStepCopy.setProcessStepName(logItem.getName());
                parentFailedStepCopy.setReferenceKey(logItem.getReferenceKey());
                parentFailedStepCopy
                        .setReferenceBid(logItem.getReferenceBid() != null ? String.valueOf(logItem.getReferenceBid()) : null);
                // The copy starts a fresh count of 1; failure type, error data, headers and the
                // stored original message come from the sub-process step.
                parentFailedStepCopy.setExecutionCount(1);
                parentFailedStepCopy.setFailureType(failedStep.getFailureType());
                parentFailedStepCopy.setErrorCode(failedStep.getErrorCode());
                parentFailedStepCopy.setProcessInstanceId(logItem.getProcessInstanceId());
                parentFailedStepCopy.setProcessId(logItem.getProcessId());
                parentFailedStepCopy.setDeploymentId(logItem.getDeploymentId());
                parentFailedStepCopy.setErrorMessage(failedStep.getErrorMessage());
                parentFailedStepCopy.setOriginalJMSMessage(failedStep.getOriginalJMSMessage());

                parentFailedStepCopy.setHeaders(failedStep.getHeaders());

                parentFailedStepCopy.setProcessName(logItem.getProcessName());

                // A new row is created each time a sub-process node ends with an open failed step.
                failedStepDAO.create(parentFailedStepCopy);
            }

        }

        // As in startNodeEvent, only nodes with no parent process id touch the business object,
        // but here the row is locked only in that case.
        if (logItem.getParentProcessId() == null) {
            DomainProcessInfo dpi = domainProcessInfoDAO.selectForUpdate(logItem.getReferenceKey(),
                    String.valueOf(logItem.getReferenceBid()));
            if (dpi != null &&
                    isNewerThanLastStepUpdate(logItem.getExecutionDate(), dpi.getCurrentProcessStepTime())) {
                dpi.setCurrentProcessInstanceId(logItem.getProcessInstanceId());
                dpi.setCurrentProcessStepName(logItem.getName());
                // FAILED, from the message status or the sub-process lookup, sets both process and
                // step to ERROR; any other resolution, ABORTED included, marks the step COMPLETED.
                if (event.getResolution() == Resolution.FAILED) {
                    dpi.setCurrentProcessStatus(DomainProcessInfo.ProcessStatus.ERROR);
                    dpi.setCurrentProcessStepStatus(DomainProcessInfo.ProcessStatus.ERROR.name());
                } else {
                    // A completed step clears an earlier ERROR back to RUNNING; PENDING is left
                    // unchanged here, unlike on node start.
                    if (dpi.getCurrentProcessStatus() == DomainProcessInfo.ProcessStatus.ERROR) {
                        dpi.setCurrentProcessStatus(DomainProcessInfo.ProcessStatus.RUNNING);
                    }
                    dpi.setCurrentProcessStepStatus(ProcessStepStatus.COMPLETED.name());
                }
                dpi.setCurrentProcessStepTime(logItem.getExecutionDate());
                domainProcessInfoDAO.update(dpi);
            }
        }

        // Emitted after the failed-step copy and status update, so an exception there stops the
        // emit and nacks the message.
        centralEventEmitter.emitProcessEvent(event);
    }

    /**
     * Null or non-positive parent ids count as top-level, e.g. 0 or -1 are top-level and 17 is a
     * sub-process.
     */
    private boolean isTopLevelProcess(ProcessEventItem execution) {
        return execution.getParentProcessInstanceId() == null || execution.getParentProcessInstanceId() <= 0L;
    }

    /**
     * Emits a PROCESS_START event, marks the business object RUNNING for a top-level process,
     * records a stage flag and a history entry, then notifies the lifecycle listener.
     */
    private void startProcessEvent(ProcessEventItem logItem) throws ServiceException, RhpamException {
        ProcessStartEvent event = new ProcessStartEvent();
        event.setBusinessRelevant(true);
        event.setVariables(logItem.getParameters());
        // Process events use the instance id as correlation id and the local receive time as event
        // time, not TKIT_EXECUTION_DATE.
        event.setCorrelationId(String.valueOf(logItem.getProcessInstanceId()));
        event.setEventTime(new Date());

        // The process log GUID wins when present; otherwise the instance id is used, e.g. 42 gives
        // "42".
        String executionId = logItem.getProcessLogGuid() != null ?
                logItem.getProcessLogGuid() :
                String.valueOf(logItem.getProcessInstanceId());
        event.setExecutionId(executionId);
        event.getMetadata().put("nodeId", logItem.getNodeId());
        // getParameters() is dereferenced directly, so a null parameter map throws here and the
        // message is nacked; a missing tenant key just yields null from get.
        event.getMetadata().put("TENANT_ID", logItem.getParameters().get("TENANT_ID"));
        event.getMetadata().put("TENANT_LOCATION_ID", logItem.getParameters().get("TENANT_LOCATION_ID"));
        event.setProcessEventType(EventType.PROCESS_START_EVENT);
        event.setProcessId(logItem.getProcessId());
        event.setProcessInstanceId("" + logItem.getProcessInstanceId());
        event.setBusinessKey("" + logItem.getReferenceBid());
        event.setBusinessKeyType(logItem.getReferenceKey());
        event.setDeploymentId(logItem.getDeploymentId());
        // For a top-level process this concatenation turns a null parent id into the text "null".
        event.setParentProcessInstanceId("" + logItem.getParentProcessInstanceId());
        event.setParentProcessId(logItem.getParentProcessId());
        event.setProcessName(logItem.getProcessName());
        event.setProcessVersion(logItem.getProcessVersion());
        if (this.addAbortProcessMetadataParam.orElse(false)) {
            event.getMetadata().put("ABORT_PROCESS_ENABLED", true);
            StringBuilder urlBuilder = new StringBuilder();
            if (this.supportCallbackUrl.isPresent()) {
                urlBuilder.append(this.supportCallbackUrl.get());
            } else {
                // The service name wins over the application name; with neither, the host becomes
                // UNKNOWN-app.
                String appName = this.tkitServiceName.orElse(this.quarkusAppName.orElse("UNKNOWN"));
                urlBuilder.append("http://");
                urlBuilder.append(appName);
                urlBuilder.append("-app");
            }
            urlBuilder.append(this.contextPath.orElse(""));
            urlBuilder.append("/processInstances/" + logItem.getProcessInstanceId() + "/abortRequest");
            event.getMetadata().put("ABORT_PROCESS_URL", urlBuilder.toString());
        }

        // The lookup uses the event's business key fields, which hold the same reference key and
        // bid text that the node handlers pass.
        DomainProcessInfo dpi = domainProcessInfoDAO.selectForUpdate(event.getBusinessKeyType(), event.getBusinessKey());
        if (dpi != null) {

            // Only a top-level start replaces the current instance and sets RUNNING; a sub-process
            // only adds its stage flag.
            if (isTopLevelProcess(logItem)) {
                dpi.setCurrentProcessInstanceId(logItem.getProcessInstanceId());
                dpi.setCurrentProcessStatus(DomainProcessInfo.ProcessStatus.RUNNING);
            }

            StageFlag sf = new StageFlag();
            sf.setStatus(DomainProcessInfo.ProcessStatus.RUNNING);
            sf.setDate(new Date());
            sf.setInfo("" + logItem.getProcessInstanceId());
            // Stage flags are keyed by process id, so a later start or end of the same process
            // definition replaces the earlier flag.
            dpi.getStageFlags().put(logItem.getProcessId(), sf);
            this.domainProcessInfoDAO.update(dpi);
        }
        // The history key is referenceKey#referenceBid, e.g. ORDER#123, and it is written even
        // when no DomainProcessInfo row exists.
        domainProcessHistoryDAO.logProcessStart(logItem.getReferenceKey() + "#" + logItem.getReferenceBid(),
                event.getProcessId(), event.getProcessInstanceId());
        centralEventEmitter.emitProcessEvent(event);

        lifecycleListener.onProcessStarted(logItem);
    }

    /**
     * Emits a PROCESS_END event with a FAILED, ABORTED or SUCCESSFUL resolution, closes the
     * business object for a top-level process, records the stage flag and history, then notifies
     * the lifecycle listener.
     */
    private void endProcessEvent(ProcessEventItem logItem) throws ServiceException, RhpamException {
        ProcessEndEvent event = new ProcessEndEvent();
        event.setBusinessRelevant(true);
        event.setVariables(logItem.getParameters());
        event.setCorrelationId(String.valueOf(logItem.getProcessInstanceId()));
        event.setEventTime(new Date());

        String executionId = logItem.getProcessLogGuid() != null ?
                logItem.getProcessLogGuid() :
                String.valueOf(logItem.getProcessInstanceId());
        event.setExecutionId(executionId);

        event.setProcessEventType(EventType.PROCESS_END_EVENT);
        event.setProcessId(logItem.getProcessId());
        event.setProcessInstanceId("" + logItem.getProcessInstanceId());
        event.getMetadata().put("outcome", logItem.getOutcome());

        // An engine-reported error always wins: a process-level failed step is created and its
        // data goes into the metadata, and the ABORTED and last-step checks below are skipped.
        if (logItem.isError()) {
            event.setResolution(Resolution.FAILED);
            FailedStep failedStep = createProcessLevelFailedStep(logItem);

            event.getMetadata().put("failedStepId", failedStep.getId());
            event.getMetadata().put("errorCode", failedStep.getErrorCode());
            event.getMetadata().put("errorMessage", failedStep.getErrorMessage());
        } else {

            if (ProcessState.ABORTED == logItem.getProcessState()) {
                event.setResolution(Resolution.ABORTED);
            } else {
                event.setResolution(Resolution.SUCCESSFUL);
            }

            // Only with the environment switch on is a clean or aborted end checked again for open
            // failed steps of this instance.
            if (Boolean.parseBoolean(System.getenv(PROCESS_FAIL_ON_LAST_STEP_FAIL_ENABLED_PROPERTY))) {
                FailedStepSearchCriteria criteria = new FailedStepSearchCriteria();
                criteria.setProcessName(logItem.getProcessName());
                criteria.setStatus(FailedStep.FailedStepStatus.OPEN);
                criteria.setProcessInstanceId(logItem.getProcessInstanceId());

                List<FailedStep> failedStepList = this.failedStepDAO.findBySearchCriteria(criteria);
                // Exactly one open step is required; with none, or with two or more, the
                // resolution stays ABORTED or SUCCESSFUL.
                if (failedStepList != null && failedStepList.size() == 1) {

                    FailedStep failedStep = failedStepList.get(0);
                    log.info("There is an active FailedStep for this process, marking it as FAILED");
                    event.setResolution(Resolution.FAILED);

                    event.getMetadata().put("failedStepId", failedStep.getId());
                    event.getMetadata().put("failedProcessStepName", failedStep.getProcessStepName());
                    event.getMetadata().put("errorCode", failedStep.getErrorCode());
                    event.getMetadata().put("errorMessage", failedStep.getErrorMessage());
                }
            }

        }

        DomainProcessInfo dpi = domainProcessInfoDAO.selectForUpdate(logItem.getReferenceKey(),
                String.valueOf(logItem.getReferenceBid()));
        // FAILED maps to ERROR and every other resolution, ABORTED included, to COMPLETED; this
        // value feeds the stage flag and the history entry.
        DomainProcessInfo.ProcessStatus processStatus = event.getResolution() == Resolution.FAILED
                ? DomainProcessInfo.ProcessStatus.ERROR
                : DomainProcessInfo.ProcessStatus.COMPLETED;
        if (dpi != null) {
            if (isTopLevelProcess(logItem)) {
                // For a top-level process the overall status becomes COMPLETED and the process
                // inactive whatever the resolution; a failure shows only in the stage flag and
                // history.
                dpi.setCurrentProcessStatus(DomainProcessInfo.ProcessStatus.COMPLETED);
                dpi.setProcessActive(false);
            }
            StageFlag sf = new StageFlag();
            sf.setStatus(processStatus);
            sf.setDate(new Date());
            sf.setInfo("" + logItem.getProcessInstanceId());
            dpi.getStageFlags().put(logItem.getProcessId(), sf);
            this.domainProcessInfoDAO.update(dpi);
        }

        this.domainProcessHistoryDAO.logProcessEnd(logItem.getReferenceKey() + "#" + logItem.getReferenceBid(),
                event.getProcessId(), event.getProcessInstanceId(), processStatus);
        centralEventEmitter.emitProcessEvent(event);

        this.lifecycleListener.onProcessFinished(logItem);
    }

    /**
     * Builds an OPEN BUSINESS_ERROR failed step for the whole process, with the outcome as error
     * code and the process name as node name, and returns what the DAO create returns, whose id
     * endProcessEvent puts into the metadata.
     */
    private FailedStep createProcessLevelFailedStep(ProcessEventItem logItem) {
        FailedStep failedStep = new FailedStep();
        failedStep.setFailureType(FailedStep.FailureType.BUSINESS_ERROR);
        failedStep.setExecutionCount(1);
        failedStep.setProcessInstanceId(logItem.getProcessInstanceId());
        failedStep.setErrorCode(logItem.getOutcome());
        // A null node id is stored as the text "null".
        failedStep.setNodeId(String.valueOf(logItem.getNodeId()));
        failedStep.setNodeName(logItem.getProcessName());
        failedStep.setProcessId(logItem.getProcessId());
        failedStep.setParentProcessInstanceId(
                logItem.getParentProcessInstanceId() != null ? String.valueOf(logItem.getParentProcessInstanceId()) : null);
        failedStep.setProcessName(logItem.getProcessName());
        failedStep.setStatus(FailedStep.FailedStepStatus.OPEN);
        // Unlike the sub-process copy, a null bid is stored here as the text "null" instead of
        // null.
        failedStep.setReferenceBid(String.valueOf(logItem.getReferenceBid()));
        failedStep.setReferenceKey(logItem.getReferenceKey());
        failedStep.setDeploymentId(logItem.getDeploymentId());
        return failedStepDAO.create(failedStep);
    }

}
