/*
 * JPA entity for the pl_domain_process_history table, one row per process instance run within a
 * domain. The row is identified by the embedded PrimaryKey of domain reference, process id and
 * instance id. The status is stored as the ProcessStatus constant name, and start and end times
 * are stored as timestamps. DomainProcessHistoryDAO creates the row with RUNNING and a start time,
 * then later fills in the final status and the end time. PrimaryKey compares and hashes all three
 * fields in a null-safe way.
 */
package org.obbedor.rhpam.quarkus.domain.models;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "pl_domain_process_history")
public class DomainProcessHistory {

    /**
     * Composite id, so all three key columns should be set before the entity is persisted.
     */
    @EmbeddedId
    PrimaryKey primaryKey;

    /**
     * Stored as the constant name, so renaming a ProcessStatus constant makes rows written under
     * the old name unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "STATUS")
    private DomainProcessInfo.ProcessStatus status;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "START_TIMESTAMP")
    private Date startTimestamp;

    /**
     * logProcessStart leaves this null; logProcessEnd sets it together with the final status.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "END_TIMESTAMP")
    private Date endTimestamp;


    public DomainProcessHistory.PrimaryKey getPrimaryKey() {
        return this.primaryKey;
    }

    public DomainProcessInfo.ProcessStatus getStatus() {
        return this.status;
    }

    public Date getStartTimestamp() {
        return this.startTimestamp;
    }

    public Date getEndTimestamp() {
        return this.endTimestamp;
    }

    public void setPrimaryKey(final DomainProcessHistory.PrimaryKey primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setStatus(final DomainProcessInfo.ProcessStatus status) {
        this.status = status;
    }

    public void setStartTimestamp(final Date startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setEndTimestamp(final Date endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    /**
     * Shows the key through PrimaryKey.toString, so all three key parts appear in log output.
     */
    public String toString() {
        return "DomainProcessHistory(primaryKey=" + this.getPrimaryKey() + ", status=" + this.getStatus() + ", startTimestamp=" + this.getStartTimestamp() + ", endTimestamp=" + this.getEndTimestamp() + ")";
    }


    /**
     * Embeddable composite id. JPA needs such keys to be Serializable and to have value-based
     * equals and hashCode, which the methods below supply.
     */
    @Embeddable
    public static class PrimaryKey implements Serializable {

        /**
         * The DAO's lookup by status matches this column against key + "#" + id.
         */
        @Column(name = "DOMAIN_REF")
        private String domainRef;

        @Column(name = "PROCESS_ID")
        private String processId;

        @Column(name = "INSTANCE_ID")
        private String instanceId;


        public String getDomainRef() {
            return this.domainRef;
        }

        public String getProcessId() {
            return this.processId;
        }

        public String getInstanceId() {
            return this.instanceId;
        }

        public void setDomainRef(final String domainRef) {
            this.domainRef = domainRef;
        }

        public void setProcessId(final String processId) {
            this.processId = processId;
        }

        public void setInstanceId(final String instanceId) {
            this.instanceId = instanceId;
        }

        /**
         * Two keys are equal when each of the three fields is equal or both are null, so two keys
         * with all fields null are equal.
         */
        @SuppressWarnings("java:S1067")
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof DomainProcessHistory.PrimaryKey)) return false;
            final DomainProcessHistory.PrimaryKey other = (DomainProcessHistory.PrimaryKey) o;
            // Asking the other object through canEqual lets a subclass refuse equality, which
            // keeps equals symmetric.
            if (!other.canEqual(this)) return false;
            final Object this$domainRef = this.getDomainRef();
            final Object other$domainRef = other.getDomainRef();
            if (this$domainRef == null ? other$domainRef != null : !this$domainRef.equals(other$domainRef)) return false;
            final Object this$processId = this.getProcessId();
            final Object other$processId = other.getProcessId();
            if (this$processId == null ? other$processId != null : !this$processId.equals(other$processId)) return false;
            final Object this$instanceId = this.getInstanceId();
            final Object other$instanceId = other.getInstanceId();
            if (this$instanceId == null ? other$instanceId != null : !this$instanceId.equals(other$instanceId))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof DomainProcessHistory.PrimaryKey;
        }

        /**
         * Folds the fields with multiplier 59 and uses 43 for null. For an all-null key:
         * 1*59+43=102, 102*59+43=6061, 6061*59+43=357642. Equal keys always get equal hashes.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $domainRef = this.getDomainRef();
            result = result * PRIME + ($domainRef == null ? 43 : $domainRef.hashCode());
            final Object $processId = this.getProcessId();
            result = result * PRIME + ($processId == null ? 43 : $processId.hashCode());
            final Object $instanceId = this.getInstanceId();
            result = result * PRIME + ($instanceId == null ? 43 : $instanceId.hashCode());
            return result;
        }

        public String toString() {
            return "DomainProcessHistory.PrimaryKey(domainRef=" + this.getDomainRef() + ", processId=" + this.getProcessId() + ", instanceId=" + this.getInstanceId() + ")";
        }

    }

}
