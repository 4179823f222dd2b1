// Stand-in for the maker's JPA base-entity library (not served): the static metamodel of TraceableEntity.
package org.obbedor.quarkus.jpa.models;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TraceableEntity.class)
public abstract class TraceableEntity_ {

    public static final String ID = "id";
    public static final String MODIFICATION_DATE = "modificationDate";

    public static volatile SingularAttribute<TraceableEntity, String> id;
    public static volatile SingularAttribute<TraceableEntity, Date> modificationDate;
}
