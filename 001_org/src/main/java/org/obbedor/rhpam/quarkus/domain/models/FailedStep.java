/*
 * JPA entity for the pl_failed_step table, extending TraceableEntity for its id and change dates.
 * Lombok generates getters, setters and a toString that leaves out the message body and headers,
 * and the two nested enums are stored by name.
 */
package org.obbedor.rhpam.quarkus.domain.models;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.obbedor.quarkus.jpa.models.TraceableEntity;

/**
 * A step that failed, with what is needed to retry or resolve it.
 */
@Entity
@Table(name = "pl_failed_step")
@Getter
@Setter
@ToString(callSuper = true, exclude = {"originalJMSMessage", "headers"})
public class FailedStep extends TraceableEntity {

    private String nodeName;
    // Stored as a single string column, not as a collection.
    private String resolutionOptionsString;
    @Temporal(TemporalType.TIMESTAMP)
    private Date resolutionDate;
    private String errorCode;
    private Long workItemId;
    private String resolution;
    // Whole message bodies and their properties: longer than any varchar default.
    @Column(columnDefinition = "text")
    private String originalJMSMessage;
    private String processName;
    private String processId;
    private String deploymentId;
    // EnumType.STRING stores the constant name, so renaming a constant breaks reading rows already
    // stored, while reordering the constants does not.
    @Enumerated(EnumType.STRING)
    private FailureType failureType;
    // An Integer, so it is null until first set.
    private Integer executionCount;
    private String resolutionSignalReceiver;
    private String referenceKey;
    @Column(columnDefinition = "text")
    private String headers;
    private Long processInstanceId;
    @Column(columnDefinition = "text")
    private String errorMessage;
    private String processStepLogGuid;
    private String resolutionOrigin;
    private String deepLink;
    private String externalIssueId;
    // Text here, though search criteria give it as a Long; FailedStepDAO converts it before
    // comparing.
    private String referenceBid;
    private String parentProcessInstanceId;
    private String nodeId;
    private String processStepName;
    @Enumerated(EnumType.STRING)
    private FailedStepStatus status;

    public enum FailureType {
        BUSINESS_ERROR,
        TECHNICAL_ERROR
    }

    public enum FailedStepStatus {
        OPEN,
        CLOSED
    }
}
