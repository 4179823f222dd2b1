/*
 * Holds the fields that a node's start and end events share; the class is abstract, so a concrete
 * subclass such as NodeStartEvent or NodeEndEvent is created instead, and each field stays null
 * until set.
 */
package ext.api.centrallog.model;

import java.util.Map;

/**
 * What the start and the end event of a node both carry.
 */
public abstract class NodeEvent extends ProcessLogEvent {

    private String nodeId;
    private String nodeName;
    private NodeType nodeType;
    /**
     * A Boolean rather than a boolean, so an unset flag stays null instead of reading as false.
     */
    private Boolean businessRelevant;
    /**
     * The setter keeps the caller's map itself, so later changes to that map show up in the event.
     */
    private Map<String, Object> variables;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(NodeType nodeType) {
        this.nodeType = nodeType;
    }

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
}
