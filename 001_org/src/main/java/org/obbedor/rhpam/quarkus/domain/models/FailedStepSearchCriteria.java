/*
 * Carries optional filter values for looking up failed steps, one field per searchable attribute,
 * each a nullable reference type.
 */
package org.obbedor.rhpam.quarkus.domain.models;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok generates a getter and setter per field and a toString listing all ten fields.
 */
@Getter @Setter
@ToString
public class FailedStepSearchCriteria implements Serializable {

    private Long processInstanceId;
    private String parentProcessInstanceId;
    private Long workItemId;
    private Long referenceBid;
    private String referenceKey;
    private String processStepName;
    private String processName;
    private String processStepLogGuid;
    private FailedStep.FailedStepStatus status;
    private FailedStep.FailureType failureType;

}
