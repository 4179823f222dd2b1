/*
 * Envelope whose "process-instance" JSON array Jackson reads into a list of process instance DTOs.
 */
package org.obbedor.rhpam.quarkus.rs.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;

public class ProcessInstanceWrapper {

    /**
     * The list stays null when the key is missing.
     */
    @Getter
    @JsonProperty("process-instance")
    private List<ProcessInstanceDTO> processInstances;

    @JsonProperty("process-instance")
    public void setProcessInstances(List<ProcessInstanceDTO> processInstances) {
        this.processInstances = processInstances;
    }

}
