/*
 * Holds one work-item execution, built with the Lombok builder and passed to
 * ProcessStepService.doExecute; MessageFactory copies its ids into central-log events.
 */
package org.obbedor.rhpam.quarkus.messaging.model;

import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One execution of a work item, as read from its message.
 */
@Getter
@Setter
@Builder
@ToString(exclude = "parameters")
public class ProcessStepExecution {

    private Long processInstanceId;
    private Long workItemId;
    private String deploymentId;
    private String processVersion;
    private String processId;
    private Long parentProcessInstanceId;
    private String referenceId;
    private String referenceKey;
    private String processName;
    private String nodeId;
    private NodeType nodeType;
    private String correlationId;
    private String executionId;
    private String name;
    private Date executionDate;
    /**
     * Step inputs by name. They are left out of toString, so logging the execution does not print
     * them. The field is null when the builder does not set it.
     */
    private Map<String, Object> parameters;
}
