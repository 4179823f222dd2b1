/*
 * Reports the start of a process instance: its business key and key type, deployment, name and
 * version, the ids of a parent process and instance, and the starting variables. Each field is a
 * plain value set one by one and null until set.
 */
package ext.api.centrallog.model;

import java.util.Map;

/**
 * A process instance has started.
 */
public class ProcessStartEvent extends ProcessLogEvent {

    /**
     * Null when unset rather than false, since it is a Boolean.
     */
    private Boolean businessRelevant;
    /**
     * The setter keeps the caller's map itself, not a copy.
     */
    private Map<String, Object> variables;
    private String businessKey;
    private String businessKeyType;
    private String deploymentId;
    private String parentProcessInstanceId;
    private String parentProcessId;
    private String processName;
    /**
     * A string, so any version text passes through unchanged.
     */
    private String processVersion;

    public Boolean getBusinessRelevant() {
        return businessRelevant;
    }

    public void setBusinessRelevant(Boolean businessRelevant) {
        this.businessRelevant = businessRelevant;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getBusinessKeyType() {
        return businessKeyType;
    }

    public void setBusinessKeyType(String businessKeyType) {
        this.businessKeyType = businessKeyType;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public void setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    public String getParentProcessInstanceId() {
        return parentProcessInstanceId;
    }

    public void setParentProcessInstanceId(String parentProcessInstanceId) {
        this.parentProcessInstanceId = parentProcessInstanceId;
    }

    public String getParentProcessId() {
        return parentProcessId;
    }

    public void setParentProcessId(String parentProcessId) {
        this.parentProcessId = parentProcessId;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getProcessVersion() {
        return processVersion;
    }

    public void setProcessVersion(String processVersion) {
        this.processVersion = processVersion;
    }
}
