/*
 * Persists one row per domain reference in pl_domain_process_info, recording whether a process is
 * active for it and details of the current process instance: its definition id, instance id, start
 * time, status, initiator and step. The id joins the domain reference key and id with a '#'
 * separator, and stage flags live in a separate table keyed by stage name. Plain getters and
 * setters expose every field; no method validates or derives state, so callers keep the fields
 * consistent.
 */
package org.obbedor.rhpam.quarkus.processlog.domain.models;

import java.util.Date;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "pl_domain_process_info")
public class DomainProcessInfo {

    /**
     * Stored by name, so renaming a constant leaves existing rows unreadable, while reordering or
     * appending constants is harmless.
     */
    public enum ProcessStatus {
        PENDING,
        RUNNING,
        COMPLETED,
        ERROR,
    }

    /**
     * Assigned by the code rather than generated, so it must be set before persisting.
     */
    @Id
    private String id;

    /**
     * Primitive, so a new instance starts as false and the column never holds null from this
     * field.
     */
    private boolean processActive;

    private String currentProcessId;
    private Long currentProcessInstanceId;
    /**
     * TIMESTAMP keeps both date and time of day in the column.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date currentProcessStartTime;
    @Enumerated(EnumType.STRING)
    private ProcessStatus currentProcessStatus;
    private String currentProcessInitiator;

    private String currentProcessStepName;
    private String currentProcessStepStatus;

    /**
     * Loaded on first access rather than with the row, so reading the map after the persistence
     * context closes can fail; each entry is a row in pl_process_stages keyed by the stage column
     * and linked through process_info_id.
     */
    @ElementCollection(fetch = FetchType.LAZY)
    @MapKeyColumn(name = "stage")
    @CollectionTable(name = "pl_process_stages", joinColumns = {@JoinColumn(name = "process_info_id")})
    private Map<String, StageFlag> stageFlags;

    /**
     * For example, new DomainProcessInfo("order", "42") gets id "order#42"; a null argument
     * becomes the text "null" in the id.
     */
    public DomainProcessInfo(String domainRefKey, String domainRefId) {
        this.id = domainRefKey + "#" + domainRefId;
    }

    /**
     * No-argument constructor for the JPA provider; it leaves id null.
     */
    public DomainProcessInfo() {
    }

    public String getId() {
        return id;
    }

    public boolean isProcessActive() {
        return processActive;
    }

    public String getCurrentProcessId() {
        return currentProcessId;
    }

    public Long getCurrentProcessInstanceId() {
        return currentProcessInstanceId;
    }

    public Date getCurrentProcessStartTime() {
        return currentProcessStartTime;
    }

    public ProcessStatus getCurrentProcessStatus() {
        return currentProcessStatus;
    }

    public String getCurrentProcessInitiator() {
        return currentProcessInitiator;
    }

    public String getCurrentProcessStepName() {
        return currentProcessStepName;
    }

    public String getCurrentProcessStepStatus() {
        return currentProcessStepStatus;
    }

    /**
     * Returns the held map itself, so changes to it change the entity; it is null on an instance
     * built by either constructor until setStageFlags is called.
     */
    public Map<String, StageFlag> getStageFlags() {
        return stageFlags;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setProcessActive(boolean processActive) {
        this.processActive = processActive;
    }

    public void setCurrentProcessId(String currentProcessId) {
        this.currentProcessId = currentProcessId;
    }

    public void setCurrentProcessInstanceId(Long currentProcessInstanceId) {
        this.currentProcessInstanceId = currentProcessInstanceId;
    }

    public void setCurrentProcessStartTime(Date currentProcessStartTime) {
        this.currentProcessStartTime = currentProcessStartTime;
    }

    public void setCurrentProcessStatus(ProcessStatus currentProcessStatus) {
        this.currentProcessStatus = currentProcessStatus;
    }

    public void setCurrentProcessInitiator(String currentProcessInitiator) {
        this.currentProcessInitiator = currentProcessInitiator;
    }

    public void setCurrentProcessStepName(String currentProcessStepName) {
        this.currentProcessStepName = currentProcessStepName;
    }

    public void setCurrentProcessStepStatus(String currentProcessStepStatus) {
        this.currentProcessStepStatus = currentProcessStepStatus;
    }

    public void setStageFlags(Map<String, StageFlag> stageFlags) {
        this.stageFlags = stageFlags;
    }

    @Override
    public String toString() {
        // Leaves out stageFlags, so printing an entity does not touch the lazy collection.
        return "DomainProcessInfo(id=" + this.getId() + ", currentProcessId=" + this.getCurrentProcessId() + ", currentProcessStepName=" + this.getCurrentProcessStepName() + ", currentProcessStepStatus=" + this.getCurrentProcessStepStatus() + ")";
    }
}
