/*
 * Reports the end of a whole process instance with its final variables and how it ended, as
 * NodeEndEvent does for one node.
 */
package ext.api.centrallog.model;

import java.util.Map;

/**
 * A process instance has ended, with its resolution.
 */
public class ProcessEndEvent extends ProcessLogEvent {

    /**
     * Null when unset rather than false.
     */
    private Boolean businessRelevant;
    private Map<String, Object> variables;
    /**
     * SUCCESSFUL, FAILED or ABORTED, or null while unset.
     */
    private Resolution resolution;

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

    public Resolution getResolution() {
        return resolution;
    }

    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
    }
}
