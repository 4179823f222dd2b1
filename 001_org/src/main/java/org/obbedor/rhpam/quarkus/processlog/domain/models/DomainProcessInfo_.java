/*
 * Metamodel for DomainProcessInfo, used to build type-safe Criteria queries over its fields. Each
 * persistent field has a String constant with its property name and a static attribute typed by
 * the entity and value type; the JPA provider fills the attribute fields when the persistence unit
 * starts, so they are null before that.
 */
package org.obbedor.rhpam.quarkus.processlog.domain.models;

import java.util.Date;

import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link org.obbedor.rhpam.quarkus.processlog.domain.models.DomainProcessInfo}.
 */
@StaticMetamodel(DomainProcessInfo.class)
public abstract class DomainProcessInfo_ {


    public static final String CURRENT_PROCESS_ID = "currentProcessId";
    public static final String CURRENT_PROCESS_STEP_NAME = "currentProcessStepName";
    public static final String PROCESS_ACTIVE = "processActive";
    public static final String STAGE_FLAGS = "stageFlags";
    public static final String CURRENT_PROCESS_STEP_STATUS = "currentProcessStepStatus";
    public static final String CURRENT_PROCESS_INSTANCE_ID = "currentProcessInstanceId";
    public static final String ID = "id";
    public static final String CURRENT_PROCESS_START_TIME = "currentProcessStartTime";
    public static final String CURRENT_PROCESS_INITIATOR = "currentProcessInitiator";
    public static final String CURRENT_PROCESS_STATUS = "currentProcessStatus";

    public static volatile SingularAttribute<DomainProcessInfo, String> currentProcessId;
    public static volatile SingularAttribute<DomainProcessInfo, String> currentProcessStepName;
    /**
     * The boxed Boolean type stands for the primitive boolean field, so predicates compare against
     * Boolean values.
     */
    public static volatile SingularAttribute<DomainProcessInfo, Boolean> processActive;
    /**
     * A MapAttribute rather than a SingularAttribute, so queries reach stage entries through a map
     * join whose key is the stage name and whose value is a StageFlag.
     */
    public static volatile MapAttribute<DomainProcessInfo, String, StageFlag> stageFlags;
    public static volatile SingularAttribute<DomainProcessInfo, String> currentProcessStepStatus;
    public static volatile SingularAttribute<DomainProcessInfo, Long> currentProcessInstanceId;
    public static volatile SingularAttribute<DomainProcessInfo, String> id;
    public static volatile SingularAttribute<DomainProcessInfo, Date> currentProcessStartTime;
    public static volatile SingularAttribute<DomainProcessInfo, String> currentProcessInitiator;
    public static volatile SingularAttribute<DomainProcessInfo, DomainProcessInfo.ProcessStatus> currentProcessStatus;

}
