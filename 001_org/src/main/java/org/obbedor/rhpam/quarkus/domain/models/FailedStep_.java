/*
 * Lists the attributes of the FailedStep entity so JPA Criteria queries can name them without raw
 * strings. For every attribute there is a String constant with the property name and a static
 * SingularAttribute carrying the entity type and value type. These attribute fields are filled in
 * by the JPA provider while the persistence unit initialises, and stay null until then. Attributes
 * that the entity inherits are found through TraceableEntity_, which this class extends.
 */
package org.obbedor.rhpam.quarkus.domain.models;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import org.obbedor.quarkus.jpa.models.TraceableEntity_;

/**
 * Static metamodel for {@link FailedStep}.
 */
@StaticMetamodel(FailedStep.class)
public abstract class FailedStep_ extends TraceableEntity_ {


    /**
     * The constant values must match the entity's property names exactly; for example,
     * PROCESS_INSTANCE_ID holds "processInstanceId", and a wrong value is only detected when a
     * query using it is built.
     */
    public static final String NODE_NAME = "nodeName";
    public static final String RESOLUTION_OPTIONS_STRING = "resolutionOptionsString";
    public static final String RESOLUTION_DATE = "resolutionDate";
    public static final String ERROR_CODE = "errorCode";
    public static final String WORK_ITEM_ID = "workItemId";
    public static final String RESOLUTION = "resolution";
    public static final String ORIGINAL_JM_SMESSAGE = "originalJMSMessage";
    public static final String PROCESS_NAME = "processName";
    public static final String PROCESS_ID = "processId";
    public static final String DEPLOYMENT_ID = "deploymentId";
    public static final String FAILURE_TYPE = "failureType";
    public static final String EXECUTION_COUNT = "executionCount";
    public static final String RESOLUTION_SIGNAL_RECEIVER = "resolutionSignalReceiver";
    public static final String REFERENCE_KEY = "referenceKey";
    public static final String HEADERS = "headers";
    public static final String PROCESS_INSTANCE_ID = "processInstanceId";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String PROCESS_STEP_LOG_GUID = "processStepLogGuid";
    public static final String RESOLUTION_ORIGIN = "resolutionOrigin";
    public static final String DEEP_LINK = "deepLink";
    public static final String EXTERNAL_ISSUE_ID = "externalIssueId";
    public static final String REFERENCE_BID = "referenceBid";
    public static final String PARENT_PROCESS_INSTANCE_ID = "parentProcessInstanceId";
    public static final String NODE_ID = "nodeId";
    public static final String PROCESS_STEP_NAME = "processStepName";
    public static final String STATUS = "status";

    /**
     * Static, volatile and non-final so the provider can assign them after the class loads and
     * other threads see the assigned value; reading one before startup gives null.
     */
    public static volatile SingularAttribute<FailedStep, String> nodeName;
    public static volatile SingularAttribute<FailedStep, String> resolutionOptionsString;
    /**
     * A Date path, so between or lessThan predicates on it take Date bounds.
     */
    public static volatile SingularAttribute<FailedStep, Date> resolutionDate;
    public static volatile SingularAttribute<FailedStep, String> errorCode;
    public static volatile SingularAttribute<FailedStep, Long> workItemId;
    public static volatile SingularAttribute<FailedStep, String> resolution;
    public static volatile SingularAttribute<FailedStep, String> originalJMSMessage;
    public static volatile SingularAttribute<FailedStep, String> processName;
    public static volatile SingularAttribute<FailedStep, String> processId;
    public static volatile SingularAttribute<FailedStep, String> deploymentId;
    /**
     * Enum paths take FailedStep.FailureType here and FailedStep.FailedStepStatus for status as
     * comparison values.
     */
    public static volatile SingularAttribute<FailedStep, FailedStep.FailureType> failureType;
    /**
     * An Integer path; it and the Long paths workItemId and processInstanceId work with
     * CriteriaBuilder numeric comparisons such as ge or le.
     */
    public static volatile SingularAttribute<FailedStep, Integer> executionCount;
    public static volatile SingularAttribute<FailedStep, String> resolutionSignalReceiver;
    public static volatile SingularAttribute<FailedStep, String> referenceKey;
    public static volatile SingularAttribute<FailedStep, String> headers;
    public static volatile SingularAttribute<FailedStep, Long> processInstanceId;
    public static volatile SingularAttribute<FailedStep, String> errorMessage;
    public static volatile SingularAttribute<FailedStep, String> processStepLogGuid;
    public static volatile SingularAttribute<FailedStep, String> resolutionOrigin;
    public static volatile SingularAttribute<FailedStep, String> deepLink;
    public static volatile SingularAttribute<FailedStep, String> externalIssueId;
    public static volatile SingularAttribute<FailedStep, String> referenceBid;
    public static volatile SingularAttribute<FailedStep, String> parentProcessInstanceId;
    public static volatile SingularAttribute<FailedStep, String> nodeId;
    public static volatile SingularAttribute<FailedStep, String> processStepName;
    public static volatile SingularAttribute<FailedStep, FailedStep.FailedStepStatus> status;

}
