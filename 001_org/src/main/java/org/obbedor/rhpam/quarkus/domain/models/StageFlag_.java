/*
 * Metamodel for StageFlag, giving the name constant and typed Criteria attribute of its date, info
 * and status, which the JPA provider fills in at startup.
 */
package org.obbedor.rhpam.quarkus.domain.models;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link StageFlag}.
 */
@StaticMetamodel(StageFlag.class)
public abstract class StageFlag_ {


    public static final String DATE = "date";
    public static final String INFO = "info";
    public static final String STATUS = "status";

    public static volatile SingularAttribute<StageFlag, Date> date;
    public static volatile SingularAttribute<StageFlag, String> info;
    /**
     * Predicates on status take DomainProcessInfo.ProcessStatus values.
     */
    public static volatile SingularAttribute<StageFlag, DomainProcessInfo.ProcessStatus> status;

}
