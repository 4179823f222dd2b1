/*
 * Records failed process steps, stores them through the DAO and reports them to a central log as
 * incident events. Technical failures arrive as messages: createOrUpdateFailedStep looks up a
 * record by work item id and either reopens it with a higher execution count or builds a new one
 * from the message properties, payload and AMQP headers. Business failures are matched by process
 * instance and step name, and updateFailedStep later attaches resolution options and a signal
 * receiver to the open business record. The two emit methods turn a stored record into open or
 * resolved incident events, and the open event carries callback URLs built from the configuration.
 */
package org.obbedor.rhpam.quarkus.messaging;

import ext.api.centrallog.api.ProcessLogEventEmitter;
import ext.api.centrallog.model.ErrorType;
import ext.api.centrallog.model.EventType;
import ext.api.centrallog.model.OpenIncidentEvent;
import ext.api.centrallog.model.PriorityLevel;
import ext.api.centrallog.model.ResolutionOption;
import ext.api.centrallog.model.ResolutionStatus;
import ext.api.centrallog.model.ResolvedIncidentEvent;

import io.smallrye.reactive.messaging.amqp.IncomingAmqpMetadata;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.eclipse.microprofile.opentracing.Traced;
import org.eclipse.microprofile.reactive.messaging.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.obbedor.rhpam.quarkus.common.MessageKeys;
import org.obbedor.rhpam.quarkus.domain.daos.FailedStepDAO;
import org.obbedor.rhpam.quarkus.domain.models.FailedStep;
import org.obbedor.rhpam.quarkus.domain.models.FailedStepSearchCriteria;
import org.obbedor.rhpam.quarkus.messaging.common.MessageUtil;
import org.obbedor.rhpam.quarkus.messaging.common.RhpamException;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecution;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecutionResult;

@ApplicationScoped
@Traced
public class FailedStepService {

    private static final Logger log = LoggerFactory.getLogger(FailedStepService.class);

    /**
     * Metadata keys written by both emit methods, so open and resolved incidents carry the same
     * five entries.
     */
    private static final String DEEP_LINK = "deepLink";
    private static final String DEPLOYMENT_ID = "deploymentId";
    private static final String REFERENCE_KEY = "referenceKey";
    private static final String REFERENCE_BID = "referenceBid";
    private static final String PROCESS_STEP_NAME = "processStepName";


    @Inject
    ProcessLogEventEmitter centralLogEmitter;

    @Inject
    FailedStepDAO failedStepDAO;

    /**
     * Inserted between the host part and "/failedSteps/" in the callback URL; an unset value adds
     * nothing.
     */
    @ConfigProperty(name = "quarkus.resteasy.path")
    Optional<String> contextPath;

    @ConfigProperty(name = "quarkus.application.name")
    Optional<String> quarkusAppName;

    /**
     * Takes precedence over the application name both as resolution source and as callback host,
     * with "UNKNOWN" used when neither is set.
     */
    @ConfigProperty(name = "tkit.service.name")
    Optional<String> tkitServiceName;

    @ConfigProperty(name = "org.obbedor.rhpam.support.tool.callback.url")
    Optional<String> supportCallbackUrl;

    /**
     * Returns the stored record; any exception, including DAO errors, is wrapped in an
     * IllegalStateException whose message is the FAILED_TO_CREATE_FAILED_STEP key name, with the
     * cause kept.
     */
    public FailedStep createOrUpdateFailedStep(Message<String> message) throws RhpamException{

        try {
            FailedStep failedStep = getExistingFailedStep(message);

            // A match on the work item id means the same step failed again, so the record is
            // reopened and its count raised instead of storing a second one. A failed lookup
            // yields null and leads to a new record.
            if (failedStep != null) {
                failedStep.setStatus(FailedStep.FailedStepStatus.OPEN);
                failedStep.setExecutionCount(failedStep.getExecutionCount() + 1);
                failedStep = failedStepDAO.update(failedStep);
            } else {
                // New technical records start with execution count 0, so the first repeated
                // failure makes it 1.
                failedStep = constructFailedStepFromMessage(message);
                failedStep = failedStepDAO.create(failedStep);
            }
            return failedStep;
        } catch (Exception e) {
            throw new IllegalStateException(FailedStepServiceErrorKeys.FAILED_TO_CREATE_FAILED_STEP.name(), e);
        }
    }

    /**
     * Used to map failed step and emit event to central log
     *
     * @param failedStep
     */
    public void emitFailedStepEvent(FailedStep failedStep) throws RhpamException{

        OpenIncidentEvent event = new OpenIncidentEvent();
        event.setErrorCode(failedStep.getErrorCode());
        event.setErrorMessage(failedStep.getErrorMessage());
        // The error type is looked up by the name of the failure type constant, for example
        // TECHNICAL_ERROR, so those names have to be values that ErrorType accepts.
        event.setErrorType(ErrorType.fromValue(failedStep.getFailureType().name()));
        event.setNodeId(failedStep.getNodeId());
        event.setExternalIssueId(failedStep.getExternalIssueId());
        event.setPriority(PriorityLevel.HIGH);
        List<ResolutionOption> options = new ArrayList<ResolutionOption>();

        // map the retry status values from the failed step to options of the event

        String[] optionArr = failedStep.getResolutionOptionsString().split(",");
        for (String item : optionArr)
            options.add(new ResolutionOption().key(item).label(item).callBackUrl(constructResolutionCallbackUrlForCentralLog(failedStep.getId())));

        event.setResolutionOptions(options);
        // The record's execution count is reported as the retry count.
        event.setRetryCount(failedStep.getExecutionCount());
        // The record id serves as both correlation id and incident id, and the resolved event uses
        // the same id for both, which pairs the two events.
        event.setCorrelationId(failedStep.getId());
        // Uses the record's modification date, whereas the resolved event is stamped with the
        // current time.
        event.setEventTime(failedStep.getModificationDate());
        event.setIncidentId(failedStep.getId());
        event.setProcessEventType(EventType.OPEN_INCIDENT_EVENT);
        event.setProcessId(failedStep.getProcessId());
        // String.valueOf accepts null ids and turns them into the text "null".
        event.setProcessInstanceId(String.valueOf(failedStep.getProcessInstanceId()));
        event.setExecutionId(String.valueOf(failedStep.getWorkItemId()));
        event.getMetadata().put( DEEP_LINK, failedStep.getDeepLink());
        event.getMetadata().put( DEPLOYMENT_ID, failedStep.getDeploymentId());
        event.getMetadata().put( REFERENCE_KEY, failedStep.getReferenceKey());
        event.getMetadata().put( REFERENCE_BID, failedStep.getReferenceBid());
        event.getMetadata().put( PROCESS_STEP_NAME, failedStep.getProcessStepName());

        centralLogEmitter.emitProcessEvent(event);
    }

    /**
     * Used to map resolved failed step to event of central log
     *
     * @param failedStep
     */
    public void emitResolvedFailedStepEvent(FailedStep failedStep) throws RhpamException{

        ResolvedIncidentEvent resolvedIncidentEvent = new ResolvedIncidentEvent();
        // toString requires a non-null process instance id here and a non-null work item id below.
        resolvedIncidentEvent.setProcessInstanceId(failedStep.getProcessInstanceId().toString());
        resolvedIncidentEvent.setProcessId(failedStep.getProcessId());
        resolvedIncidentEvent.setProcessEventType(EventType.RESOLVED_INCIDENT_EVENT);
        resolvedIncidentEvent.setIncidentId(failedStep.getId());
        resolvedIncidentEvent.setEventTime(new Date());
        resolvedIncidentEvent.setExecutionId(failedStep.getWorkItemId().toString());
        resolvedIncidentEvent.setCorrelationId(failedStep.getId());
        resolvedIncidentEvent.setNodeId(failedStep.getNodeId());
        resolvedIncidentEvent.getMetadata().put( DEEP_LINK, failedStep.getDeepLink());
        resolvedIncidentEvent.getMetadata().put( DEPLOYMENT_ID, failedStep.getDeploymentId());
        resolvedIncidentEvent.getMetadata().put( REFERENCE_KEY, failedStep.getReferenceKey());
        resolvedIncidentEvent.getMetadata().put( REFERENCE_BID, failedStep.getReferenceBid());
        resolvedIncidentEvent.getMetadata().put( PROCESS_STEP_NAME, failedStep.getProcessStepName());
        // The resolution key comes from the record's resolution field, which none of the methods
        // here set.
        resolvedIncidentEvent.setResolutionKey(failedStep.getResolution());
        resolvedIncidentEvent.setResolutionSource(tkitServiceName.orElse(quarkusAppName.orElse("UNKNOWN")));
        resolvedIncidentEvent.setResolutionStatus(ResolutionStatus.RESOLVED);

        centralLogEmitter.emitProcessEvent(resolvedIncidentEvent);
    }

    /**
     * Used to map and create failed step object for business errors.
     *
     * @param workItem
     * @param executionResult
     */
    public FailedStep createOrUpdateBusinessFailedStep(ProcessStepExecution workItem, ProcessStepExecutionResult executionResult) throws IOException {
        // The lookup does not filter on status, so a closed record for the same step and instance
        // is reopened. Only exactly one match is reused; zero or several matches lead to a new
        // record.
        FailedStep failedStep = null;
        FailedStepSearchCriteria criteria = new FailedStepSearchCriteria();
        criteria.setFailureType(FailedStep.FailureType.BUSINESS_ERROR);
        criteria.setProcessStepName(workItem.getName());
        criteria.setProcessInstanceId(workItem.getProcessInstanceId());
        List<FailedStep> failedStepList = failedStepDAO.findBySearchCriteria(criteria);
        if (failedStepList != null && failedStepList.size() == 1) {
            failedStep = failedStepList.get(0);
            failedStep.setExecutionCount(failedStep.getExecutionCount() + 1);
            failedStep.setStatus(FailedStep.FailedStepStatus.OPEN);
            // Work item and node id are refreshed because the repeated failure may come from a new
            // work item.
            failedStep.setWorkItemId(workItem.getWorkItemId());
            failedStep.setNodeId(workItem.getNodeId());
            return failedStepDAO.update(failedStep);
        } else {
            failedStep = new FailedStep();
            failedStep.setFailureType(FailedStep.FailureType.BUSINESS_ERROR);
            failedStep.setExecutionCount(1); // first execution

            // map work item to failed step object

            failedStep.setProcessInstanceId(workItem.getProcessInstanceId());
            // Parameters are read under fixed keys and cast to String, so a value of another type
            // throws ClassCastException. A missing error code only logs a warning and the record
            // is still created.
            if (executionResult.getParameters().get("FAILED_STEP_ERROR_CODE") != null)
                failedStep.setErrorCode((String) executionResult.getParameters().get("FAILED_STEP_ERROR_CODE"));
            else {
                log.warn(MessageKeys.FAILED_STEP_WITHOUT_ERROR_CODE.toString());
            }
            if (executionResult.getParameters().get("FAILED_STEP_ERROR_MSG") != null)
                failedStep.setErrorMessage((String) executionResult.getParameters().get("FAILED_STEP_ERROR_MSG"));
            if (executionResult.getParameters().get("FAILED_STEP_DEEP_LINK") != null)
                failedStep.setDeepLink((String) executionResult.getParameters().get("FAILED_STEP_DEEP_LINK"));
            failedStep.setNodeId(workItem.getNodeId());
            failedStep.setNodeName(workItem.getName());
            failedStep.setProcessId(workItem.getProcessId());
            failedStep.setProcessInstanceId(workItem.getProcessInstanceId());
            // The parent id is optional and is stored as text or null.
            failedStep.setParentProcessInstanceId(workItem.getParentProcessInstanceId() != null ?
                    String.valueOf(workItem.getParentProcessInstanceId()) : null);

            failedStep.setProcessStepName(workItem.getName());
            failedStep.setProcessName(workItem.getProcessName());
            failedStep.setStatus(FailedStep.FailedStepStatus.OPEN);
            failedStep.setWorkItemId(workItem.getWorkItemId());
            failedStep.setReferenceBid(workItem.getReferenceId());
            failedStep.setReferenceKey(workItem.getReferenceKey());
            failedStep.setDeploymentId(workItem.getDeploymentId());
            // The whole result parameter map is serialized and kept as the record's message body.
            failedStep.setOriginalJMSMessage(MessageUtil.serializeBody(executionResult.getParameters()));

            // persist failed step
            failedStep = failedStepDAO.create(failedStep);
        }
        return failedStep;
    }

    /**
     * Used to update the open business failed step of the referenced step for update signal.
     *
     * @param workItem
     * @param referencedStepName
     * @param resolutionOptions
     * @param resolutionSignalId
     * @return the updated failed step
     */
    public FailedStep updateFailedStep(ProcessStepExecution workItem, String referencedStepName, String resolutionOptions, String resolutionSignalId) throws RhpamException {
        // Only open business records for the referenced step in the work item's process instance
        // qualify. With several open matches the first in list order is updated after a warning;
        // with none an RhpamException is thrown carrying the missing-step key formatted with the
        // step name.
        FailedStep failedStep = null;
        FailedStepSearchCriteria criteria = new FailedStepSearchCriteria();
        criteria.setFailureType(FailedStep.FailureType.BUSINESS_ERROR);
        criteria.setProcessStepName(referencedStepName);
        criteria.setStatus(FailedStep.FailedStepStatus.OPEN);
        criteria.setProcessInstanceId(workItem.getProcessInstanceId());
        List<FailedStep> failedStepList = failedStepDAO.findBySearchCriteria(criteria);
        if (failedStepList != null && failedStepList.size() > 0) {
            if (failedStepList.size() > 1) {
                // more then one parallel open failed step
                log.warn("More then 1 Open failed step found for : {}", referencedStepName);
            }
            failedStep = failedStepList.get(0);
            // Overwrites any earlier options; emitFailedStepEvent later splits this
            // comma-separated text into one resolution option per entry.
            failedStep.setResolutionOptionsString(resolutionOptions);
            failedStep.setResolutionSignalReceiver(resolutionSignalId);
            failedStep = failedStepDAO.update(failedStep);
        } else {
           throw new RhpamException(MessageKeys.BUSINESS_ERR_HANDLER_MISSING_FAILED_STEP.getErrorCode(), MessageKeys.BUSINESS_ERR_HANDLER_MISSING_FAILED_STEP.formatMessage(referencedStepName), null);
        }
        return failedStep;
    }

    /**
     * Used to retrieve existing failed step object by the given work item id.
     *
     * @param msg
     * @return
     */
    private FailedStep getExistingFailedStep(Message msg) {
        // Matches on work item id alone and takes the first entry when several exist. Any
        // exception is logged and swallowed, returning null, so the caller then creates a new
        // record.
        FailedStep failedStep = null;
        try {
            Long workItemId = MessageUtil.getProperty(msg, "TKIT_WORK_ITEM_ID");
            FailedStepSearchCriteria criteria = new FailedStepSearchCriteria();
            criteria.setWorkItemId(workItemId);
            List<FailedStep> failedStepList = failedStepDAO.findBySearchCriteria(criteria);
            if (workItemId != null && failedStepList != null && !failedStepList.isEmpty()) {
                failedStep = failedStepList.get(0);
            }
        } catch (Exception e) {
            log.error("Error to load failed step object.", e);
        }
        return failedStep;
    }

    /**
     * Used to create a failed step object from the message
     *
     * @param msg
     * @return
     */
    private FailedStep constructFailedStepFromMessage(Message<String> msg) {
        FailedStep failedStep = null;

        try {
            // The record is created before the properties are read, but it is only returned if
            // every read below succeeds.
            failedStep = new FailedStep();

            // These properties must have exactly the types assigned here. A mismatch is logged
            // and rethrown below, so no partly filled step is stored.
            Long processInstanceId = MessageUtil.getProperty(msg, "TKIT_PROCESS_INSTANCE_ID");
            Long workItemId = MessageUtil.getProperty(msg, "TKIT_WORK_ITEM_ID");
            String processId = MessageUtil.getProperty(msg, "TKIT_PROCESS_ID");
            Object referenceId = MessageUtil.getProperty(msg, "TKIT_REFERENCE_BID");
            String referenceKey = MessageUtil.getProperty(msg, "TKIT_REFERENCE_KEY");
            String processName = MessageUtil.getProperty(msg, "TKIT_PROCESS_NAME");
            String nodeName = MessageUtil.getProperty(msg, "TKIT_NODE_NAME");
            Long nodeId = MessageUtil.getProperty(msg, "TKIT_NODE_ID");

            failedStep.setNodeId(String.valueOf(nodeId));
            // The raw payload and the serialized AMQP properties are both kept on the record.
            failedStep.setOriginalJMSMessage(msg.getPayload());
            failedStep.setHeaders(createHeadersText(msg));
            failedStep.setProcessInstanceId(processInstanceId);
            failedStep.setProcessId(processId);
            failedStep.setProcessName(processName);
            failedStep.setProcessStepName(nodeName);
            failedStep.setErrorCode(MessageUtil.getProperty(msg, "TKIT_FS_ERROR_CODE"));
            failedStep.setErrorMessage(MessageUtil.getProperty(msg, "TKIT_FS_ERROR_MSG"));
            failedStep.setDeepLink(MessageUtil.getProperty(msg, "TKIT_FS_DEEP_LINK"));
            // The reference id is read as Object because its type is not fixed; concatenating with
            // "" turns it into text, so a missing value becomes "null".
            failedStep.setReferenceBid(referenceId + "");
            failedStep.setReferenceKey(referenceKey);
            failedStep.setWorkItemId(workItemId);
            failedStep.setExecutionCount(0);
            // Technical failures offer RETRY as the sole resolution option.
            failedStep.setResolutionOptionsString("RETRY");
            failedStep.setStatus(FailedStep.FailedStepStatus.OPEN);
            failedStep.setFailureType(FailedStep.FailureType.TECHNICAL_ERROR);


        } catch (Exception e) {
            log.error("Error creating the failed step object.", e);
            // Rethrown so createOrUpdateFailedStep can wrap it; nothing is persisted for this
            // message.
            throw e;
        }
        return failedStep;

    }

    /**
     * Used to serialize the AMQP message properties as string.
     *
     * @param message
     * @return
     */
    private String createHeadersText(Message<String> message) {
        // Reads the AMQP application properties as a map and serializes them. A message without
        // IncomingAmqpMetadata makes Optional.get throw NoSuchElementException, which is caught
        // and logged, so the headers stay null instead of failing the whole record; the initial
        // empty map is replaced before use.
        String headerText = null;
        Map<String, Object> result = new HashMap<String, Object>();

        try {
            JsonObject properties = message.getMetadata(IncomingAmqpMetadata.class).get().getProperties();
            result = properties.getMap();
            headerText = MessageUtil.serializeBody(result);

        } catch (Exception e) {
            log.error("Error serializing the header parameters of a message.", e);
        }
        return headerText;
    }

    private String constructResolutionCallbackUrlForCentralLog(String failedStepId){
        StringBuilder urlBuilder = new StringBuilder();
        if (supportCallbackUrl.isPresent())
            urlBuilder.append(supportCallbackUrl.get());
        else {
            String appName = tkitServiceName.orElse(quarkusAppName.orElse("UNKNOWN"));
            urlBuilder.append("http://");
            urlBuilder.append(appName);
        }
        urlBuilder.append(contextPath.orElse(""));
        urlBuilder.append("/failedSteps/");
        urlBuilder.append(failedStepId);
        urlBuilder.append("/resolution");
        return urlBuilder.toString();
    }

    /**
     * The constant's name is used as the message of the IllegalStateException thrown by
     * createOrUpdateFailedStep.
     */
    public enum FailedStepServiceErrorKeys {
        FAILED_TO_CREATE_FAILED_STEP
    }

}
