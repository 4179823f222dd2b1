package org.obbedor.rhpam.quarkus.domain.daos;

import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;
import javax.transaction.Transactional;

import org.eclipse.microprofile.opentracing.Traced;
import org.obbedor.rhpam.quarkus.domain.models.DomainProcessInfo;

/**
 * Reads and writes DomainProcessInfo rows. The rows themselves are created by the application
 * that owns the domain object; here they are locked and updated.
 */
@ApplicationScoped
@Traced
@Transactional
public class DomainProcessInfoDAO {

    @PersistenceContext
    private EntityManager em;

    /**
     * The row key#id, locked for the rest of the transaction; null if there is none.
     */
    public DomainProcessInfo selectForUpdate(String domainRefKey, String domainRefId) {
        return em.find(DomainProcessInfo.class, new DomainProcessInfo(domainRefKey, domainRefId).getId(),
                LockModeType.PESSIMISTIC_WRITE);
    }

    /**
     * The row whose current process instance this is, locked; null if there is none.
     */
    public DomainProcessInfo selectForUpdate(Long processInstanceId) {
        List<DomainProcessInfo> result = em.createQuery("SELECT dpi FROM DomainProcessInfo dpi "
                        + "WHERE dpi.currentProcessInstanceId = :processInstanceId", DomainProcessInfo.class)
                .setParameter("processInstanceId", processInstanceId)
                .setLockMode(LockModeType.PESSIMISTIC_WRITE)
                .getResultList();
        return result.isEmpty() ? null : result.get(0);
    }

    public DomainProcessInfo update(DomainProcessInfo domainProcessInfo) {
        return em.merge(domainProcessInfo);
    }

    public void delete(DomainProcessInfo domainProcessInfo) {
        em.remove(em.contains(domainProcessInfo) ? domainProcessInfo : em.merge(domainProcessInfo));
    }
}
