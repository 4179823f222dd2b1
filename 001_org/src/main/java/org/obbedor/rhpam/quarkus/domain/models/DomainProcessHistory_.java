/*
 * JPA static metamodel for DomainProcessHistory. The persistence provider fills the attribute
 * fields at startup, giving typed handles for criteria queries.
 */
package org.obbedor.rhpam.quarkus.domain.models;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DomainProcessHistory.class)
public abstract class DomainProcessHistory_ {

    public static volatile SingularAttribute<DomainProcessHistory, Date> endTimestamp;
    public static volatile SingularAttribute<DomainProcessHistory, Date> startTimestamp;
    public static volatile SingularAttribute<DomainProcessHistory, DomainProcessHistory.PrimaryKey> primaryKey;
    public static volatile SingularAttribute<DomainProcessHistory, DomainProcessInfo.ProcessStatus> status;

    /**
     * The string constants give the same attribute names and must match the entity's field names
     * exactly.
     */
    public static final String END_TIMESTAMP = "endTimestamp";
    public static final String START_TIMESTAMP = "startTimestamp";
    public static final String PRIMARY_KEY = "primaryKey";
    public static final String STATUS = "status";

}
