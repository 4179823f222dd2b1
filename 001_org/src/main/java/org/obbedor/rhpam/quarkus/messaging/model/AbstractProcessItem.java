/*
 * Holds the data of one process step or event in fields that are set once through the
 * all-arguments constructor and then read through getters, with no setters. Subclasses can reach
 * the protected process fields directly. toString leaves out the body and the parameter map.
 */
package org.obbedor.rhpam.quarkus.messaging.model;

import java.util.Date;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@ToString(exclude = {"body", "parameters"})
@Getter
@AllArgsConstructor
public class AbstractProcessItem {
    private String processLogGuid;
    private Long executionId;
    private Long timerId;
    private Long workItemId;
    private String body;

    private NodeType nodeType;
    private Object referenceBid;
    private String referenceKey;

    protected String processId;
    protected String processName;
    protected String processVersion;
    protected Long processInstanceId;
    protected Date executionDate;
    protected String deploymentId;
    protected String name;
    protected Long nodeId;
    protected Long parentProcessInstanceId;
    protected String boundaryEventId;
    // The map reference is stored as passed and returned as is by its getter, so callers can still
    // change its contents.
    protected Map<String, Object> parameters;
    protected String parentProcessId;
    protected ProcessState processState;
}
