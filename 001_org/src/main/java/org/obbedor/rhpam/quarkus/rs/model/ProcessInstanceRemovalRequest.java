/*
 * Request body asking for a process instance to be removed. Unknown JSON keys are skipped rather
 * than failing the whole read, and the class is registered for reflection so Jackson can still
 * reach it in a Quarkus native build.
 */
package org.obbedor.rhpam.quarkus.rs.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.quarkus.runtime.annotations.RegisterForReflection;

import lombok.Getter;
import lombok.ToString;

@ToString
@RegisterForReflection
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProcessInstanceRemovalRequest {

    @Getter
    private String processId;
    @Getter
    private String message;
    /**
     * A primitive boolean, so an absent key leaves it false.
     */
    @Getter
    private boolean deleteDomainProcessInfo;
    @Getter
    private String containerId;

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDeleteDomainProcessInfo(boolean deleteDomainProcessInfo) {
        this.deleteDomainProcessInfo = deleteDomainProcessInfo;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }
}
