/*
 * Closes an incident in the central log, with the same incidentId and nodeId fields as
 * OpenIncidentEvent, and records which resolution was taken and where it came from.
 */
package ext.api.centrallog.model;

/**
 * A failed step has been resolved.
 */
public class ResolvedIncidentEvent extends ProcessLogEvent {

    private String incidentId;
    private String nodeId;
    /**
     * A plain string; nothing here checks it against the keys of any ResolutionOption.
     */
    private String resolutionKey;
    private String resolutionSource;
    /**
     * ResolutionStatus has RESOLVED as its only constant, so this field holds RESOLVED or is null.
     */
    private ResolutionStatus resolutionStatus;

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

    public String getResolutionKey() {
        return resolutionKey;
    }

    public void setResolutionKey(String resolutionKey) {
        this.resolutionKey = resolutionKey;
    }

    public String getResolutionSource() {
        return resolutionSource;
    }

    public void setResolutionSource(String resolutionSource) {
        this.resolutionSource = resolutionSource;
    }

    public ResolutionStatus getResolutionStatus() {
        return resolutionStatus;
    }

    public void setResolutionStatus(ResolutionStatus resolutionStatus) {
        this.resolutionStatus = resolutionStatus;
    }
}
