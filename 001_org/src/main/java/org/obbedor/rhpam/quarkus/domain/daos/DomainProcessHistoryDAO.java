/*
 * Reads and writes DomainProcessHistory rows through JPA. logProcessStart inserts a RUNNING row
 * with a start time. logProcessEnd later locks that same row and sets its final status and end
 * time, so a start must come before the matching end. Lookups by instance id run outside any
 * transaction. The lookup by domain, process and status rebuilds the domain reference in the
 * key#id form also used by DomainProcessInfo ids.
 */
package org.obbedor.rhpam.quarkus.domain.daos;

import java.util.Date;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.transaction.Transactional;

import org.eclipse.microprofile.opentracing.Traced;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.obbedor.rhpam.quarkus.domain.models.DomainProcessHistory;
import org.obbedor.rhpam.quarkus.domain.models.DomainProcessInfo;

@ApplicationScoped
@Traced
@Transactional
public class DomainProcessHistoryDAO {

    private static final Logger log = LoggerFactory.getLogger(DomainProcessHistoryDAO.class);

    /**
     * Container-managed entity manager; every query and write in this DAO goes through it.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Runs without a transaction and returns null when no row matches. More than one row with the
     * same instance id makes getSingleResult throw NonUniqueResultException, which is not caught
     * here.
     */
    @Transactional(value = Transactional.TxType.NOT_SUPPORTED)
    public DomainProcessHistory find(String instanceId) {
        try {
            TypedQuery<DomainProcessHistory> query = em.createQuery("SELECT dph FROM DomainProcessHistory dph "
                    + "WHERE dph.primaryKey.instanceId = :instanceId", DomainProcessHistory.class);
            query.setParameter("instanceId", instanceId);
            return query
                    .getSingleResult();
        } catch (NoResultException nre) {
            return null;
        }
    }

    @Transactional(value = Transactional.TxType.NOT_SUPPORTED)
    public List<DomainProcessHistory> find(List<String> instanceIds) {
        // Past 1000 ids the method only warns; the query still runs with every id in the IN list.
        if (instanceIds.size() > 1000) {
            log.warn("Fetching with big number of instanceIds {}, it might have a bad impact on performance",
                    instanceIds.size());
        }
        TypedQuery<DomainProcessHistory> query = em.createQuery("SELECT dph FROM DomainProcessHistory dph "
                + "WHERE dph.primaryKey.instanceId in :instanceIds", DomainProcessHistory.class);
        query.setParameter("instanceIds", instanceIds);
        return query.getResultList();
    }

    /**
     * The three arguments form the composite key, so a second start for the same triple fails with
     * a persistence exception instead of adding a row.
     */
    @Transactional(value = Transactional.TxType.REQUIRED)
    public void logProcessStart(String domainRef, String processId, String instanceId) {
        DomainProcessHistory.PrimaryKey primaryKey = new DomainProcessHistory.PrimaryKey();
        primaryKey.setDomainRef(domainRef);
        primaryKey.setProcessId(processId);
        primaryKey.setInstanceId(instanceId);

        var domainProcessHistory = new DomainProcessHistory();
        domainProcessHistory.setPrimaryKey(primaryKey);
        domainProcessHistory.setStatus(DomainProcessInfo.ProcessStatus.RUNNING);
        domainProcessHistory.setStartTimestamp(new Date());

        em.persist(domainProcessHistory);
        // Flushing sends the insert now, so a key conflict surfaces in this call rather than at
        // commit.
        em.flush();
    }

    @Transactional(value = Transactional.TxType.REQUIRED)
    public void logProcessEnd(String domainRef, String processId, String instanceId, DomainProcessInfo.ProcessStatus processStatus) {
        try {
            var query = em.createQuery("SELECT dph FROM DomainProcessHistory dph "
                    + "WHERE dph.primaryKey.domainRef = :domainRef and dph.primaryKey.processId = :processId and dph.primaryKey.instanceId = :instanceId", DomainProcessHistory.class);
            query.setParameter("domainRef", domainRef);
            query.setParameter("processId", processId);
            query.setParameter("instanceId", instanceId);
            // The pessimistic write lock holds the row until the transaction ends, so concurrent
            // end calls for one instance update it one after another.
            query.setLockMode(LockModeType.PESSIMISTIC_WRITE);
            var domainProcessHistory = query.getSingleResult();
            domainProcessHistory.setStatus(processStatus);
            domainProcessHistory.setEndTimestamp(new Date());
            em.merge(domainProcessHistory);
            em.flush();
        } catch (NoResultException nre) {
            log.error("No Domain Process History was found for Process ID {}, Instance ID {}, Domain Reference {} on process end.", processId, instanceId, domainRef);
        }
    }

    /**
     * Runs in a transaction, unlike the instance-id lookups. The domain reference is rebuilt as
     * key + "#" + id, so "order" and "42" match rows stored with "order#42".
     */
    @Transactional(value = Transactional.TxType.REQUIRED)
    public List<DomainProcessHistory> find(String domainRefKey, String domainRefId, String processId, DomainProcessInfo.ProcessStatus status) {
        var query = em.createQuery("SELECT dph FROM DomainProcessHistory dph "
                + "WHERE dph.primaryKey.domainRef = :domainRef and dph.primaryKey.processId = :processId and dph.status = :status", DomainProcessHistory.class);
        query.setParameter("domainRef", domainRefKey + "#" + domainRefId);
        query.setParameter("processId", processId);
        query.setParameter("status", status);
        return query.getResultList();
    }



}
