/*
 * Stores, loads and searches FailedStep entities through the injected EntityManager. Every public
 * method runs in a transaction from the class-level Transactional, and create and update flush at
 * once, so database errors reach the caller there. The search builds a criteria query from the
 * criteria that are set, binding each value as a parameter.
 */
package org.obbedor.rhpam.quarkus.domain.daos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.transaction.Transactional;

import org.eclipse.microprofile.opentracing.Traced;
import org.obbedor.quarkus.jpa.models.TraceableEntity_;
import org.obbedor.rhpam.quarkus.domain.models.FailedStep;
import org.obbedor.rhpam.quarkus.domain.models.FailedStepSearchCriteria;
import org.obbedor.rhpam.quarkus.domain.models.FailedStep_;

/**
 * Reads and writes FailedStep rows.
 */
@ApplicationScoped
@Traced
@Transactional
public class FailedStepDAO {

    @PersistenceContext
    private EntityManager em;

    /**
     * Returns the stored step, whose id is generated on insert.
     */
    public FailedStep create(FailedStep failedStep) {
        // Flushing right after persist runs the insert before returning, so the generated id is
        // present and a constraint failure shows up here rather than at commit.
        em.persist(failedStep);
        em.flush();
        return failedStep;
    }

    public FailedStep update(FailedStep failedStep) {
        // merge returns the managed instance; later changes must go to the result, not to the
        // argument.
        FailedStep result = em.merge(failedStep);
        em.flush();
        return result;
    }

    public FailedStep findById(String id) {
        // Null when no row has this id.
        return em.find(FailedStep.class, id);
    }

    /**
     * Every criterion that is set narrows the result; newest change first.
     */
    public List<FailedStep> findBySearchCriteria(FailedStepSearchCriteria criteria) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<FailedStep> cq = cb.createQuery(FailedStep.class);
        Root<FailedStep> root = cq.from(FailedStep.class);
        List<Predicate> predicates = new ArrayList<>();
        // Parameters and their values are collected together and bound only after the TypedQuery
        // exists, since a criteria parameter can be set only on that query.
        Map<ParameterExpression<Object>, Object> values = new HashMap<>();
        addEqual(cb, root, predicates, values, FailedStep_.PROCESS_INSTANCE_ID, criteria.getProcessInstanceId());
        addEqual(cb, root, predicates, values, FailedStep_.PARENT_PROCESS_INSTANCE_ID, criteria.getParentProcessInstanceId());
        addEqual(cb, root, predicates, values, FailedStep_.WORK_ITEM_ID, criteria.getWorkItemId());
        // A Long in the criteria, text on the entity.
        addEqual(cb, root, predicates, values, FailedStep_.REFERENCE_BID,
                criteria.getReferenceBid() != null ? String.valueOf(criteria.getReferenceBid()) : null);
        addEqual(cb, root, predicates, values, FailedStep_.REFERENCE_KEY, criteria.getReferenceKey());
        addEqual(cb, root, predicates, values, FailedStep_.PROCESS_STEP_NAME, criteria.getProcessStepName());
        addEqual(cb, root, predicates, values, FailedStep_.PROCESS_NAME, criteria.getProcessName());
        addEqual(cb, root, predicates, values, FailedStep_.PROCESS_STEP_LOG_GUID, criteria.getProcessStepLogGuid());
        addEqual(cb, root, predicates, values, FailedStep_.STATUS, criteria.getStatus());
        addEqual(cb, root, predicates, values, FailedStep_.FAILURE_TYPE, criteria.getFailureType());
        // With no criterion set, where gets an empty array, which leaves the query without
        // restriction, so every failed step is returned.
        cq.select(root).where(predicates.toArray(new Predicate[0]))
                .orderBy(cb.desc(root.get(TraceableEntity_.MODIFICATION_DATE)));
        TypedQuery<FailedStep> query = em.createQuery(cq);
        values.forEach(query::setParameter);
        return query.getResultList();
    }

    @SuppressWarnings("unchecked")
    private void addEqual(CriteriaBuilder cb, Root<FailedStep> root, List<Predicate> predicates, Map<ParameterExpression<Object>, Object> values,
                          String attribute, Object value) {
        // A null value adds no predicate, so an unset criterion does not narrow the result; as a
        // result no search can ask for a column that is null.
        if (value != null) {
            // The parameter type is the value's runtime class, for example String for referenceBid
            // after its conversion, so it matches the attribute it is compared with.
            ParameterExpression<Object> parameter = (ParameterExpression<Object>) cb.parameter(value.getClass());
            predicates.add(cb.equal(root.get(attribute), parameter));
            values.put(parameter, value);
        }
    }
}
