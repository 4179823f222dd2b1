/*
 * JPA entity for the pl_domain_process_info table, holding one row per domain with a snapshot of
 * its current or last process and step. It also holds a lazily loaded map of stage flags stored in
 * the pl_process_stages table. The id joins the domain reference key and id with "#", the same
 * form DomainProcessHistoryDAO builds for its domain lookup. ProcessStatus is shared with
 * DomainProcessHistory, and both entities store it by name. The class has no logic beyond its
 * constructors and accessors.
 */
package org.obbedor.rhpam.quarkus.domain.models;

import java.util.Date;
import java.util.HashMap;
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
     * Assigned, not generated, so it must be set before persisting.
     */
    @Id
    private String id;

    /**
     * A primitive, so a new object starts as false rather than null.
     */
    private boolean processActive;

    //The last process to run in the domain
    private String currentProcessId;

    /**
     * A wrapper type, so it stays null until a process instance is recorded.
     */
    private Long currentProcessInstanceId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date currentProcessStartTime;

    //Originated from ProcessStatus enum
    @Enumerated(EnumType.STRING)
    private ProcessStatus currentProcessStatus;

    private String currentProcessInitiator;

    //The last step performed in the domain
    private String currentProcessStepName;

    //The status for the last step
    private String currentProcessStepStatus;

    /**
     * Stage flags of the domain's processes, keyed by stage.
     */
    @ElementCollection(fetch = FetchType.LAZY)
    @MapKeyColumn(name = "stage")
    @CollectionTable(name = "pl_process_stages", joinColumns = @JoinColumn(name = "process_info_id"))
    private Map<String, StageFlag> stageFlags = new HashMap<>();

    @Temporal(TemporalType.TIMESTAMP)
    private Date currentProcessStepTime;


    /**
     * No-argument constructor for JPA; it leaves id null.
     */
    public DomainProcessInfo() {
    }

    /**
     * Joins the parts with "#", so "order" and "42" give "order#42". A null part becomes the text
     * "null", so null and "42" give "null#42".
     */
    public DomainProcessInfo(String domainRefKey, String domainRefId) {
        this.id = domainRefKey + "#" + domainRefId;
    }

    public String getId() {
        return this.id;
    }

    public boolean isProcessActive() {
        return this.processActive;
    }

    public String getCurrentProcessId() {
        return this.currentProcessId;
    }

    public Long getCurrentProcessInstanceId() {
        return this.currentProcessInstanceId;
    }

    public Date getCurrentProcessStartTime() {
        return this.currentProcessStartTime;
    }

    public ProcessStatus getCurrentProcessStatus() {
        return this.currentProcessStatus;
    }

    public String getCurrentProcessInitiator() {
        return this.currentProcessInitiator;
    }

    public String getCurrentProcessStepName() {
        return this.currentProcessStepName;
    }

    public String getCurrentProcessStepStatus() {
        return this.currentProcessStepStatus;
    }

    /**
     * Returns the live map, not a copy. On a managed entity its entries load on first access, and
     * changes made through it are saved with the entity.
     */
    public Map<String, StageFlag> getStageFlags() {
        return this.stageFlags;
    }

    public Date getCurrentProcessStepTime() {
        return this.currentProcessStepTime;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setProcessActive(final boolean processActive) {
        this.processActive = processActive;
    }

    public void setCurrentProcessId(final String currentProcessId) {
        this.currentProcessId = currentProcessId;
    }

    public void setCurrentProcessInstanceId(final Long currentProcessInstanceId) {
        this.currentProcessInstanceId = currentProcessInstanceId;
    }

    public void setCurrentProcessStartTime(final Date currentProcessStartTime) {
        this.currentProcessStartTime = currentProcessStartTime;
    }

    public void setCurrentProcessStatus(final ProcessStatus currentProcessStatus) {
        this.currentProcessStatus = currentProcessStatus;
    }

    public void setCurrentProcessInitiator(final String currentProcessInitiator) {
        this.currentProcessInitiator = currentProcessInitiator;
    }

    public void setCurrentProcessStepName(final String currentProcessStepName) {
        this.currentProcessStepName = currentProcessStepName;
    }

    public void setCurrentProcessStepStatus(final String currentProcessStepStatus) {
        this.currentProcessStepStatus = currentProcessStepStatus;
    }

    /**
     * Replaces the whole map reference rather than copying entries into the existing map.
     */
    public void setStageFlags(final Map<String, StageFlag> stageFlags) {
        this.stageFlags = stageFlags;
    }

    public void setCurrentProcessStepTime(final Date currentProcessStepTime) {
        this.currentProcessStepTime = currentProcessStepTime;
    }

    /**
     * Leaves out the stage flags, so printing never touches the lazy map.
     */
    public String toString() {
        return "DomainProcessInfo(id=" + this.getId() + ", currentProcessId=" + this.getCurrentProcessId() + ", currentProcessStatus=" + this.getCurrentProcessStatus() + ", currentProcessStepName=" + this.getCurrentProcessStepName() + ", currentProcessStepStatus=" + this.getCurrentProcessStepStatus() + ")";
    }

    /**
     * Both entities store these values by name, so the constant names are part of the stored data.
     * Their order does not matter, because no ordinal is stored.
     */
    public enum ProcessStatus {
        ABORTED,
        PENDING,
        RUNNING,
        COMPLETED,
        ERROR
    }


}
