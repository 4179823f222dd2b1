/*
 * Carries one message about a single node of a process instance, on top of the identifiers and
 * metadata every ProcessLogEvent has; each field is a plain value set through its setter and stays
 * null until set.
 */
package ext.api.centrallog.model;

/**
 * A message about a step, such as its error, for the central log.
 */
public class MessageEvent extends ProcessLogEvent {

    private String nodeId;
    private String messageKey;
    private String description;
    private String content;
    /**
     * Severity has ERROR as its only constant, so this field holds ERROR or is null.
     */
    private Severity severity;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }
}
