/*
 * Extends the process item with event details: event type, outcome, error flag, node resolution
 * status, correlation id, subprocess id and the type of the listener that produced the event.
 * Instances are built through the Lombok builder generated on the constructor, and no field has a
 * setter. toString includes the parent's fields but omits listenerType.
 */
package org.obbedor.rhpam.quarkus.messaging.model;

import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true, exclude = "listenerType")
public class ProcessEventItem extends AbstractProcessItem {
    private ProcessEventType processEventType;
    private String outcome;

    private boolean error;
    private String nodeResolutionStatus;

    private String correlationId;
    private Long subProcessId;

    /**
     * Type of the listener that produced the event.
     */
    private String listenerType;

    /**
     * The builder sits on the constructor rather than on the class so that it also covers the
     * inherited fields. Any property left unset in the builder is null, and error is false.
     */
    @Builder
    public ProcessEventItem(Long timerId, Long workItemId, Long executionId, NodeType nodeType,
                            Object referenceBid, String referenceKey, ProcessEventType processEventType,
                            String listenerType, String body,
                            String processLogGuid, String processId, String processName, String processVersion,
                            Long processInstanceId, Date executionDate, String deploymentId, String name,
                            Long nodeId, Long parentProcessInstanceId, String boundaryEventId,
                            Map<String, Object> parameters, String outcome, boolean error,
                            String nodeResolutionStatus, String parentProcessId, String correlationId,
                            Long subProcessId, ProcessState processState) {

        // The arguments must follow the parent's field declaration order, which AllArgsConstructor
        // uses. Many neighbouring fields share a type, so a swap such as timerId with workItemId
        // would still compile.
        super(processLogGuid, executionId, timerId, workItemId, body,
                nodeType, referenceBid, referenceKey, processId, processName, processVersion, processInstanceId,
                executionDate, deploymentId, name, nodeId, parentProcessInstanceId, boundaryEventId, parameters,
                parentProcessId, processState);

        this.listenerType = listenerType;
        this.processEventType = processEventType;
        this.error = error;
        this.outcome = outcome;
        this.nodeResolutionStatus = nodeResolutionStatus;
        this.correlationId = correlationId;
        this.subProcessId = subProcessId;
    }
}
