// Stand-in for the maker's JPA base-entity library (not served): only the members that 001_org calls.
package org.obbedor.quarkus.jpa.models;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Base of entities with a generated text id and the time of their last change.
 */
@MappedSuperclass
public abstract class TraceableEntity {

    @Id
    private String id;

    @Temporal(TemporalType.TIMESTAMP)
    private Date modificationDate;

    @PrePersist
    void onCreate() {
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        modificationDate = new Date();
    }

    @PreUpdate
    void onUpdate() {
        modificationDate = new Date();
    }

    public String getId() {
        return id;
    }

    public Date getModificationDate() {
        return modificationDate;
    }
}
