/*
 * Describes an incident opened for a failed step: which node and error, how urgent, and which
 * resolution options a user can pick, each naming its callback URL. The error type and priority
 * are enums whose JSON form is their value text, and every field starts null.
 */
package ext.api.centrallog.model;

import java.util.List;

/**
 * A failed step is open and waits for one of its resolution options.
 */
public class OpenIncidentEvent extends ProcessLogEvent {

    private String incidentId;
    private String nodeId;
    private String errorCode;
    private String errorMessage;
    /**
     * BUSINESS_ERROR or TECHNICAL_ERROR; when read from JSON, unknown text becomes null through
     * ErrorType.fromValue rather than failing.
     */
    private ErrorType errorType;
    private String externalIssueId;
    /**
     * PriorityLevel has HIGH as its single constant, so this field holds HIGH or is null.
     */
    private PriorityLevel priority;
    private List<ResolutionOption> resolutionOptions;
    /**
     * An Integer, so an unknown count stays null rather than zero.
     */
    private Integer retryCount;

    public String getIncidentId() {
        return incidentId;
    }

    public void setIncidentId(String incidentId) {
        this.incidentId = incidentId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(ErrorType errorType) {
        this.errorType = errorType;
    }

    public String getExternalIssueId() {
        return externalIssueId;
    }

    public void setExternalIssueId(String externalIssueId) {
        this.externalIssueId = externalIssueId;
    }

    public PriorityLevel getPriority() {
        return priority;
    }

    public void setPriority(PriorityLevel priority) {
        this.priority = priority;
    }

    public List<ResolutionOption> getResolutionOptions() {
        return resolutionOptions;
    }

    public void setResolutionOptions(List<ResolutionOption> resolutionOptions) {
        this.resolutionOptions = resolutionOptions;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }
}
