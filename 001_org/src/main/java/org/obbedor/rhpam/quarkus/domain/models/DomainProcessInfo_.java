/*
 * JPA static metamodel for DomainProcessInfo. At startup the persistence provider assigns each
 * static attribute field, which is why they are volatile and non-final. Criteria queries use those
 * fields as typed references to the entity's attributes. The string constants carry the same names
 * for code that refers to attributes as text.
 */
package org.obbedor.rhpam.quarkus.domain.models;

import java.util.Date;

import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DomainProcessInfo.class)
public abstract class DomainProcessInfo_ {

    public static volatile SingularAttribute<DomainProcessInfo, String> currentProcessId;
    public static volatile SingularAttribute<DomainProcessInfo, String> currentProcessStepName;
    /**
     * The Boolean wrapper stands for the primitive processActive field, as metamodel generics need
     * an object type.
     */
    public static volatile SingularAttribute<DomainProcessInfo, Boolean> processActive;
    /**
     * A map attribute rather than a singular one, because stageFlags is an element collection
     * keyed by stage name. Criteria joins over it get String keys and StageFlag values from these
     * type arguments.
     */
    public static volatile MapAttribute<DomainProcessInfo, String, StageFlag> stageFlags;
    public static volatile SingularAttribute<DomainProcessInfo, String> currentProcessStepStatus;
    public static volatile SingularAttribute<DomainProcessInfo, Long> currentProcessInstanceId;
    public static volatile SingularAttribute<DomainProcessInfo, String> id;
    public static volatile SingularAttribute<DomainProcessInfo, Date> currentProcessStartTime;
    public static volatile SingularAttribute<DomainProcessInfo, Date> currentProcessStepTime;
    public static volatile SingularAttribute<DomainProcessInfo, String> currentProcessInitiator;
    public static volatile SingularAttribute<DomainProcessInfo, DomainProcessInfo.ProcessStatus> currentProcessStatus;

    /**
     * Each value must equal the matching entity field name, so renaming a field in
     * DomainProcessInfo needs the same change here.
     */
    public static final String CURRENT_PROCESS_ID = "currentProcessId";
    public static final String CURRENT_PROCESS_STEP_NAME = "currentProcessStepName";
    public static final String PROCESS_ACTIVE = "processActive";
    public static final String STAGE_FLAGS = "stageFlags";
    public static final String CURRENT_PROCESS_STEP_STATUS = "currentProcessStepStatus";
    public static final String CURRENT_PROCESS_INSTANCE_ID = "currentProcessInstanceId";
    public static final String ID = "id";
    public static final String CURRENT_PROCESS_START_TIME = "currentProcessStartTime";
    public static final String CURRENT_PROCESS_STEP_TIME = "currentProcessStepTime";
    public static final String CURRENT_PROCESS_INITIATOR = "currentProcessInitiator";
    public static final String CURRENT_PROCESS_STATUS = "currentProcessStatus";

}
