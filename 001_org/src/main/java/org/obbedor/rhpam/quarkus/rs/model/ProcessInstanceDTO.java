/*
 * Jackson data holder for one process instance, mapping hyphenated JSON keys such as
 * "process-instance-id" onto camel-case fields. Lombok generates the getters, and each
 * hand-written setter carries the same JSON name as its field, so reading and writing use one key
 * per property.
 */
package org.obbedor.rhpam.quarkus.rs.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

public class ProcessInstanceDTO {

    @Getter
    @JsonProperty("process-instance-id")
    private Long id;

    @Getter
    @JsonProperty("process-id")
    private String processId;

    @Getter
    @JsonProperty("process-name")
    private String processName;

    @Getter
    @JsonProperty("process-version")
    private String processVersion;

    /**
     * The state is a boxed Integer, so it stays null when the JSON has no "process-instance-state"
     * key, rather than defaulting to 0.
     */
    @Getter
    @JsonProperty("process-instance-state")
    private Integer state;

    @Getter
    @JsonProperty("container-id")
    private String containerId;

    @Getter
    @JsonProperty("initiator")
    private String initiator;

    @Getter
    @JsonProperty("process-instance-desc")
    private String processInstanceDescription;

    @Getter
    @JsonProperty("correlation-key")
    private String correlationKey;

    /**
     * This is null when the JSON has no "parent-instance-id" key; a boxed Long keeps that apart
     * from an id of 0.
     */
    @Getter
    @JsonProperty("parent-instance-id")
    private Long parentId;

    /**
     * Jackson calls this setter for the "process-instance-id" key, binding it to the same property
     * the annotated field and its getter expose. The setters below follow the same pattern.
     */
    @JsonProperty("process-instance-id")
    public void setId(Long id) {
        this.id = id;
    }

    @JsonProperty("process-id")
    public void setProcessId(String processId) {
        this.processId = processId;
    }

    @JsonProperty("process-name")
    public void setProcessName(String processName) {
        this.processName = processName;
    }

    @JsonProperty("process-version")
    public void setProcessVersion(String processVersion) {
        this.processVersion = processVersion;
    }

    @JsonProperty("process-instance-state")
    public void setState(Integer state) {
        this.state = state;
    }

    @JsonProperty("container-id")
    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    @JsonProperty("initiator")
    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    @JsonProperty("process-instance-desc")
    public void setProcessInstanceDescription(String processInstanceDescription) {
        this.processInstanceDescription = processInstanceDescription;
    }

    @JsonProperty("correlation-key")
    public void setCorrelationKey(String correlationKey) {
        this.correlationKey = correlationKey;
    }

    @JsonProperty("parent-instance-id")
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }
}
